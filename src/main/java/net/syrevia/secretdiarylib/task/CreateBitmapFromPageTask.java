/*
 * Makes an image of a page view in two steps. doInBackground only allocates an ARGB_8888 bitmap
 * the size of the view on the worker thread. onPostExecute, on the UI thread, lays out the view
 * and draws it into that bitmap between the delegate's beforeCreatingImage and afterCreatingImage
 * calls, then passes the bitmap to pageImageCreated. The delegate is held weakly, so a pending
 * task does not keep it alive.
 */
package net.syrevia.secretdiarylib.task;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;

import net.syrevia.secretdiarylib.delegate.PostEditorDelegate;

/**
 * Create a bitmap from the page and call the delegate with the bitmap
 */
public class CreateBitmapFromPageTask extends AsyncTask<View, Void, Bitmap> {

    private static final String LOG_TAG = "CreateBitmapFromPageTask";

    private WeakReference<PostEditorDelegate> delegateReference;
    private View view;
    private int page = 0;

    /**
     * @param page     The page
     * @param delegate The delegate which created this task
     */
    public CreateBitmapFromPageTask(int page, PostEditorDelegate delegate) {
        this.delegateReference = new WeakReference<PostEditorDelegate>(delegate);
        this.page = page;
    }

    @Override
    protected Bitmap doInBackground(View... views) {
        Bitmap bitmap = null;
        // Only the first view is used; calling execute with no views makes this index throw.
        view = views[0];
        if (view != null) {
            // A view that has not been laid out has zero width or height, and createBitmap rejects
            // zero sizes, so the bitmap stays null and the delegate receives null.
            if (view.getWidth() != 0 && view.getHeight() != 0) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                Log.d(LOG_TAG, String.format("Can not create image from %d page. Width or Height are 0", page));
            }
        }
        return bitmap;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        PostEditorDelegate delegate = delegateReference.get();
        if (delegate == null) {
            // The delegate has already been collected
            return;
        }
        delegate.beforeCreatingImage();
        if (view != null && bitmap != null) {
            // Drawing is done here rather than in doInBackground because views must be drawn on
            // the UI thread.
            Canvas c = new Canvas(bitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(c);
        }
        delegate.afterCreatingImage();
        // The bitmap is null when no view was given or the view had zero size.
        delegate.pageImageCreated(page, bitmap);
    }
}
