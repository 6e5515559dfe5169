// Stand-in for com.pixind.medialib.view.CustomImageView (the maker's media library, not
// served): the dress editor's photo; a plain ImageView.
package com.pixind.medialib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

  public CustomImageView(Context context) {
    super(context);
  }

  public CustomImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
