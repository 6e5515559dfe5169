// Stand-in for com.pixind.medialib.view.HorizontalListView (the maker's media library, not
// served): a horizontal list of thumbnails; the platform's Gallery does the work (adapter, item
// click and long click, getItemAtPosition).
package com.pixind.medialib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

  public HorizontalListView(Context context) {
    super(context);
  }

  public HorizontalListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
