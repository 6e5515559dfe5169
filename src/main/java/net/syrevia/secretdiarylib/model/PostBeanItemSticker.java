/*
 * An inline sticker in the post body, stored as resource and thumbnail ids and serialized as
 * "{S:res;thumb}" between line breaks.
 */
package net.syrevia.secretdiarylib.model;

public class PostBeanItemSticker extends PostBeanItem {

    public static final String TYPE_STICKER = "S";

    private int resourceId;
    private int thumbnailResourceId;
    private StickerBean stickerBean;

    //
    // Class constructors
    //

    public PostBeanItemSticker(int positionStart, int resourceId, int thumbnailResourceId) {
        // The end offset is the markup length: "{S:", ";" and "}" add 5, so ids 12 and 34 starting
        // at 10 end at 19.
        super(positionStart, positionStart + Integer.toString(resourceId).length() +
                Integer.toString(thumbnailResourceId).length() + 5);
        this.resourceId = resourceId;
        this.thumbnailResourceId = thumbnailResourceId;
    }

    public PostBeanItemSticker(int positionStart, StickerBean stickerBean) {
        this(positionStart, stickerBean.getResId(), stickerBean.getThumbId());
        // Keeps the given bean, so getSticker returns it instead of building a new one.
        this.stickerBean = stickerBean;
    }

    @Override
    public void clear() {

    }

    /**
     *
     * @return Object representation
     */
    @Override
    public String toString() {
        // The surrounding line breaks put the markup on its own line; PostBean strips one on each
        // side when parsing.
        return String.format("\n{S:%d;%d}\n", resourceId, thumbnailResourceId);
    }

    //
    // Class methods
    //

    public int getResourceId() {
        return resourceId;
    }

    public int getThumbnailResourceId() {
        return thumbnailResourceId;
    }

    /**
     * Creates the StickerBean on first call and reuses it afterwards.
     */
    public StickerBean getSticker() {
        if(stickerBean == null) {
            stickerBean = new StickerBean(resourceId, thumbnailResourceId);
        }
        return stickerBean;
    }

}
