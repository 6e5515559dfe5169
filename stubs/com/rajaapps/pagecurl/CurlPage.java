// Stand-in for the page-curl library's CurlPage (com.rajaapps.pagecurl), which no registry serves.
package com.rajaapps.pagecurl;

import android.graphics.Bitmap;

/**
 * The textures of one page. Sides: 1 front, 2 back, 3 both.
 */
public class CurlPage {
  private Bitmap front;
  private Bitmap back;

  public void setTexture(Bitmap texture, int side) {
    if ((side & 1) != 0) {
      front = texture;
    }
    if ((side & 2) != 0) {
      back = texture;
    }
  }

  Bitmap getFront() {
    return front;
  }

  void reset() {
    front = null;
    back = null;
  }
}
