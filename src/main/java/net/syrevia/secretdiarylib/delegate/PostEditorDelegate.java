package net.syrevia.secretdiarylib.delegate;

import android.graphics.Bitmap;

/**
 * Told by CreateBitmapFromPageTask around drawing a page into a bitmap.
 */
public interface PostEditorDelegate {

    void beforeCreatingImage();

    void afterCreatingImage();

    /**
     * @param bitmap the page image, or null when the page had no size
     */
    void pageImageCreated(int page, Bitmap bitmap);
}
