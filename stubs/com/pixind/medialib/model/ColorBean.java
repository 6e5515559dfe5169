// Stand-in for com.pixind.medialib.model.ColorBean (the maker's media library, not served):
// one colour of ColorBarView, as a string that Color.parseColor reads.
package com.pixind.medialib.model;

public class ColorBean {
  private final String colorName;

  public ColorBean(String colorName) {
    this.colorName = colorName;
  }

  public String getColorName() {
    return colorName;
  }
}
