// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview): shows its
// showcase views one after another, each once the one before is dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final List<MaterialShowcaseView> mItems = new ArrayList<>();
    private ShowcaseConfig mConfig;
    private int mNext;

    private final IShowcaseListener mAdvance = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
        }

        @Override
        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
            showNext();
        }
    };

    /** Each item is built for its own activity, so the sequence keeps none. */
    public MaterialShowcaseSequence(Activity activity) {
    }

    public void setConfig(ShowcaseConfig config) {
        mConfig = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        mItems.add(item);
        return this;
    }

    /** Shows the first item; a sequence without items shows nothing. */
    public void start() {
        mNext = 0;
        showNext();
    }

    private void showNext() {
        if (mNext >= mItems.size()) {
            return;
        }
        MaterialShowcaseView item = mItems.get(mNext++);
        if (mConfig != null) {
            item.setDelay(mConfig.getDelay());
        }
        item.addListener(mAdvance);
        item.show();
    }
}
