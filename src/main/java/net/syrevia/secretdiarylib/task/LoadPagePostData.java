/*
 * Bundles what was loaded for one page: the post, an audio bitmap, the page number and a map from
 * each post item to its bitmap. After clear the map reference is null, so putPostItem and
 * getPostItemBitmap must not be called again on that object.
 */
package net.syrevia.secretdiarylib.task;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItem;

/**
 * Holds the loaded data of a page.
 * The clear method releases its contents.
 */
public class LoadPagePostData {

    private PostBean postBean;
    private Bitmap audioBitmap;
    private Map<PostBeanItem, Bitmap> postItemsResources;
    private int page = 0;

    public LoadPagePostData(PostBean postBean, Bitmap audioBitmap, int page) {
        this.postBean = postBean;
        this.audioBitmap = audioBitmap;
        this.postItemsResources = new HashMap<PostBeanItem, Bitmap>();
        this.page = page;
    }

    public void clear() {
        this.postBean = null;
        this.audioBitmap = null;
        this.postItemsResources.clear();
        this.postItemsResources = null;
    }

    public void putPostItem(PostBeanItem item, Bitmap bitmap) {
        postItemsResources.put(item, bitmap);
    }

    public Bitmap getPostItemBitmap(PostBeanItem item) {
        // Returns null for an item that was never put or was put with a null bitmap.
        return postItemsResources.get(item);
    }

    public PostBean getPostBean() {
        return postBean;
    }

    public Bitmap getAudioBitmap() {
        return audioBitmap;
    }

    public int getPage() {
        return page;
    }
}
