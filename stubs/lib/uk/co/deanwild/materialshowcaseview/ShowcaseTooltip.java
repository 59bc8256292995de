// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview): the text box
// shown next to the showcased view. Its text is HTML.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.widget.TextView;

public class ShowcaseTooltip {

    /** Side of the target the tooltip goes to; when unset, the side with more room. */
    public enum Position { TOP, BOTTOM }

    /** Which edge of the target the tooltip lines up with; centred when unset. */
    public enum ALIGN { START, CENTER, END }

    private final Context mContext;
    private int mCorner;
    private int mTextColor = Color.BLACK;
    private String mText = "";
    Position mPosition;
    ALIGN mAlign = ALIGN.CENTER;
    int mDistance;

    private ShowcaseTooltip(Context context) {
        mContext = context;
    }

    public static ShowcaseTooltip build(Context context) {
        return new ShowcaseTooltip(context);
    }

    public ShowcaseTooltip corner(int radius) {
        mCorner = radius;
        return this;
    }

    public ShowcaseTooltip textColor(int color) {
        mTextColor = color;
        return this;
    }

    public ShowcaseTooltip text(String html) {
        mText = html;
        return this;
    }

    public ShowcaseTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ShowcaseTooltip align(ALIGN align) {
        mAlign = align;
        return this;
    }

    /** Extra gap between the target and the tooltip, in pixels. */
    public ShowcaseTooltip distanceWithView(int distance) {
        mDistance = distance;
        return this;
    }

    @SuppressWarnings("deprecation")
    TextView createView() {
        TextView view = new TextView(mContext);
        // The app's texts break lines both with "\n" and with "<br>".
        view.setText(Html.fromHtml(mText.replace("\n", "<br>")));
        view.setTextColor(mTextColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(mCorner);
        view.setBackground(background);
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
