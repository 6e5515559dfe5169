/*
 * A ListView subclass that adds nothing; its three constructors only pass their arguments on, so
 * it behaves like the platform ListView.
 */
package net.syrevia.secretdiarylib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

@SuppressWarnings("unused")
public class EditorListView extends ListView {
    public EditorListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorListView(Context context) {
        super(context);
    }
}
