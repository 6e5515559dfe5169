// Stand-in for the page-curl library's CurlMesh (com.rajaapps.pagecurl), which no registry serves;
// the 3D mesh is left out, only the page it carries is kept.
package com.rajaapps.pagecurl;

/**
 * A page being curled.
 */
public class CurlMesh {
  private final CurlPage page = new CurlPage();

  public CurlPage getTexturePage() {
    return page;
  }
}
