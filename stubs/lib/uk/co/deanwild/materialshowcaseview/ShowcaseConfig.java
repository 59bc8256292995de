// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview): settings a
// sequence applies to each of its items.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long mDelay;
    // The app sets no dismiss text, so nothing is drawn in this colour.
    private int mDismissTextColor;

    /** Wait before each item of the sequence is shown, in milliseconds. */
    public void setDelay(long delay) {
        mDelay = delay;
    }

    public void setDismissTextColor(int color) {
        mDismissTextColor = color;
    }

    long getDelay() {
        return mDelay;
    }
}
