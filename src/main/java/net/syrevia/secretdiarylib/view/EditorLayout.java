/*
 * A RelativeLayout that infers whether the soft keyboard is showing from how its height changes,
 * and reports that to a delegate on every measure pass.
 */
package net.syrevia.secretdiarylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

@SuppressWarnings("unused")
public class EditorLayout extends RelativeLayout {
    private Delegate mDelegate;

    public EditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorLayout(Context context) {
        super(context);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();
        // A proposed height smaller than the current one means the layout is being shrunk, taken
        // as keyboard shown. For example, current 1800 and proposed 1000 reports true, and
        // proposed 1800 reports false. Before the first layout getHeight is 0, so the first pass
        // reports false, and the delegate can receive the same value repeatedly.
        if (actualHeight > proposedheight){
            if (mDelegate != null) {
                mDelegate.softKeyboard(true);
            }
        } else {
            if (mDelegate != null) {
                mDelegate.softKeyboard(false);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface Delegate {
        void softKeyboard(boolean visible);
    }
}
