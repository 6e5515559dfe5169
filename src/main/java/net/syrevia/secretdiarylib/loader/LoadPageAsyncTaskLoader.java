/*
 * Loads one diary post in the background and decodes the bitmaps its page needs. loadInBackground
 * fetches the post by id from the application, creates the result holder with the post, a shared
 * audio icon and the page number, then walks the post's inline items. Photo and drawing URI items
 * get their image file decoded; sticker items get their drawable resource decoded; every other
 * item gets no bitmap here.
 */
package net.syrevia.secretdiarylib.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItem;
import net.syrevia.secretdiarylib.model.PostBeanItemSticker;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;
import net.syrevia.secretdiarylib.task.LoadPagePostData;

public class LoadPageAsyncTaskLoader extends AsyncTaskLoader<LoadPagePostData> {

    private static final String LOG_TAG = "LoadPageTask";

    private int page;
    private String postId;

    public LoadPageAsyncTaskLoader(Context context, int page, String postId) {
        super(context);
        this.page = page;
        this.postId = postId;
    }

    @Override
    public LoadPagePostData loadInBackground() {

        Log.d(LOG_TAG, String.format("Loading %d", page));

        // Requires the application object to be a SecretDiaryApplication, otherwise the cast
        // throws ClassCastException.
        SecretDiaryApplication application = ((SecretDiaryApplication) getContext().getApplicationContext());
        PostBean bean = application.getPost(postId);

        // The audio icon is decoded once and handed to the result, rather than per audio item.
        LoadPagePostData result = new LoadPagePostData(bean, BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.icon_audio), page);

        Log.d(LOG_TAG, String.format("Loading items %d", page));

        // Loop over items
        for (int i = 0; i < bean.getItems().size(); i++) {

            PostBeanItem item = bean.getItems().get(i);

            // Audio URIs pass this check but fail the type test below, so they get no per-item
            // bitmap.
            if (item instanceof PostBeanItemUri) {
                PostBeanItemUri itemUri = (PostBeanItemUri) item;
                // Put source image of photos and drawings
                if (itemUri.getType().equals(PostBeanItemUri.TYPE_PHOTO)
                        || itemUri.getType().equals(PostBeanItemUri.TYPE_DRAWING)) {
                    // decodeFile returns null when the path cannot be decoded, and that null is
                    // still passed to putPostItem.
                    Bitmap bitmap = BitmapFactory.decodeFile(itemUri.getUri().getPath());
                    result.putPostItem(item, bitmap);
                }
            } else if (item instanceof PostBeanItemSticker) {
                PostBeanItemSticker itemSticker = (PostBeanItemSticker) item;
                // A zero resource id is skipped, so such a sticker gets no bitmap.
                if (itemSticker.getResourceId() != 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                            itemSticker.getResourceId());
                    result.putPostItem(item, bitmap);
                }
            }
        }
        return result;

    }
}
