// Stand-in for com.pixind.medialib.model.BrushBean (the maker's media library, not served):
// one brush width of BrushBarView, in pixels.
package com.pixind.medialib.model;

public class BrushBean {
  private final float brushWidth;

  public BrushBean(float brushWidth) {
    this.brushWidth = brushWidth;
  }

  public float getBrushWidth() {
    return brushWidth;
  }
}
