// Stands in for the MaterialShowcaseView library (uk.co.deanwild.materialshowcaseview): an overlay
// added over the activity's decor view. It covers the window with the mask colour, leaves a hole
// around the target view, shows the tooltip beside the hole and is dismissed by a touch.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder sets the fields and adds the tooltip view, then show() waits mDelay on the main looper,
 * adds the overlay full-size to the decor view and tells listeners; hide() removes it and tells
 * them again. Each layout rebuilds the hole from the target's window position plus padding, an
 * even-odd mask path that leaves the rectangle or circle unpainted, and the tooltip's place, kept
 * inside the overlay.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final Activity mActivity;
    private final int mEdge;
    private View mTarget;
    private ShowcaseTooltip mToolTip;
    private TextView mToolTipView;
    private boolean mRectangle;
    private int mTooltipMargin;
    private int mShapePadding;
    private boolean mDismissOnTouch;
    private long mDelay;
    private final List<IShowcaseListener> mListeners = new ArrayList<>();
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMask = new Path();
    private final RectF mHole = new RectF();

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        mActivity = activity;
        mEdge = (int) (16 * activity.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
        // Being clickable, the overlay takes every touch, so the screen below cannot be used
        // while it is shown.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDismissOnTouch) {
                    hide();
                }
            }
        });
    }

    void addListener(IShowcaseListener listener) {
        mListeners.add(listener);
    }

    void setDelay(long delay) {
        mDelay = delay;
    }

    /** Adds the overlay to the window after the delay and tells the listeners. */
    void show() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
                decor.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                for (IShowcaseListener listener : mListeners) {
                    listener.onShowcaseDisplayed(MaterialShowcaseView.this);
                }
            }
        }, mDelay);
    }

    /** Removes the overlay and tells the listeners; does nothing when it is not shown. */
    void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        for (IShowcaseListener listener : mListeners) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] overlay = new int[2];
        int[] target = new int[2];
        getLocationInWindow(overlay);
        mTarget.getLocationInWindow(target);
        float x = target[0] - overlay[0];
        float y = target[1] - overlay[1];
        mHole.set(x - mShapePadding, y - mShapePadding,
                x + mTarget.getWidth() + mShapePadding, y + mTarget.getHeight() + mShapePadding);

        mMask.reset();
        mMask.setFillType(Path.FillType.EVEN_ODD);
        mMask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mRectangle) {
            mMask.addRect(mHole, Path.Direction.CW);
        } else {
            mMask.addCircle(mHole.centerX(), mHole.centerY(),
                    Math.max(mHole.width(), mHole.height()) / 2, Path.Direction.CW);
        }

        if (mToolTipView != null) {
            placeToolTip();
        }
    }

    private void placeToolTip() {
        int width = mToolTipView.getMeasuredWidth();
        int height = mToolTipView.getMeasuredHeight();
        int gap = mTooltipMargin + mToolTip.mDistance;

        ShowcaseTooltip.Position position = mToolTip.mPosition;
        if (position == null) {
            // With no position set, a hole whose top is 900 px down, and whose bottom is at 1000
            // px in a 1600 px overlay, gets TOP, since 900 is more than the 600 px below.
            position = mHole.top > getHeight() - mHole.bottom
                    ? ShowcaseTooltip.Position.TOP : ShowcaseTooltip.Position.BOTTOM;
        }
        int y = position == ShowcaseTooltip.Position.BOTTOM
                ? (int) mHole.bottom + gap : (int) mHole.top - gap - height;

        int x;
        if (mToolTip.mAlign == ShowcaseTooltip.ALIGN.START) {
            x = (int) mHole.left;
        } else if (mToolTip.mAlign == ShowcaseTooltip.ALIGN.END) {
            x = (int) mHole.right - width;
        } else {
            x = (int) mHole.centerX() - width / 2;
        }

        x = Math.max(mEdge, Math.min(x, getWidth() - mEdge - width));
        y = Math.max(0, Math.min(y, getHeight() - height));
        mToolTipView.layout(x, y, x + width, y + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mMask, mMaskPaint);
    }

    public static class Builder {
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setToolTip(ShowcaseTooltip toolTip) {
            mView.mToolTip = toolTip;
            return this;
        }

        public Builder withRectangleShape() {
            mView.mRectangle = true;
            return this;
        }

        /** Gap between the hole and the tooltip, in pixels. */
        public Builder setTooltipMargin(int margin) {
            mView.mTooltipMargin = margin;
            return this;
        }

        /** Room left around the target inside the hole, in pixels. */
        public Builder setShapePadding(int padding) {
            mView.mShapePadding = padding;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskPaint.setColor(colour);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.addListener(listener);
            return this;
        }

        public Builder setDelay(long delay) {
            mView.mDelay = delay;
            return this;
        }

        public MaterialShowcaseView build() {
            if (mView.mToolTip != null) {
                mView.mToolTipView = mView.mToolTip.createView();
                LayoutParams params = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.leftMargin = mView.mEdge;
                params.rightMargin = mView.mEdge;
                mView.addView(mView.mToolTipView, params);
            }
            return mView;
        }

        public MaterialShowcaseView show() {
            MaterialShowcaseView view = build();
            view.show();
            return view;
        }
    }
}
