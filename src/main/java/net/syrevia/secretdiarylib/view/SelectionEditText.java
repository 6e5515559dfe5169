/*
 * An EditText that reports every selection or cursor change to a delegate, passing itself so that
 * one delegate can serve several fields.
 */
package net.syrevia.secretdiarylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

@SuppressWarnings("unused")
public class SelectionEditText extends EditText {
    public interface Delegate {
        void onSelectionChange(EditText editText, int selStart, int selEnd);
    }

    private Delegate mDelegate;

    public SelectionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelectionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionEditText(Context context) {
        super(context);
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The delegate is null until setDelegate is called, including during construction, so
        // changes before that are not reported.
        if (this.mDelegate != null) {
            mDelegate.onSelectionChange(this, selStart, selEnd);
        }
    }
}
