/*
 * Builds an inline item from a markup type letter and value, returning null for anything it does
 * not recognize.
 */
package net.syrevia.secretdiarylib.model;

import android.net.Uri;
import android.util.Log;

public class PostBeanItemFactory {

    private static final String LOG_TAG = "PostBeanItemFactory";

    /**
     * A sticker value must be exactly two semicolon-separated integers: "12;34" gives a sticker
     * with ids 12 and 34, while "12" or "a;b" give null, the latter logged.
     */
    public static PostBeanItem createItem(int pos, String type, String value) {

        PostBeanItem result = null;

        if(type.equals(PostBeanItemSticker.TYPE_STICKER)) {
            String [] values = value.split(";");
            if(values.length == 2) {
                try {
                    int resourceId = Integer.parseInt(values[0]);
                    int thumbnailResourceId = Integer.parseInt(values[1]);
                    result = new PostBeanItemSticker(pos, resourceId, thumbnailResourceId);
                } catch (NumberFormatException ex) {
                    Log.d(LOG_TAG, String.format("Resource not valid %s", ex.getMessage()));
                }
            }
        } else if(type.equals(PostBeanItemUri.TYPE_AUDIO) || type.equals(PostBeanItemUri.TYPE_DRAWING) ||
                type.equals(PostBeanItemUri.TYPE_PHOTO)) {
            // Audio, drawing and photo values are parsed as URIs without further checks.
            result = new PostBeanItemUri(pos, type, Uri.parse(value));
        }
        return result;
    }
}
