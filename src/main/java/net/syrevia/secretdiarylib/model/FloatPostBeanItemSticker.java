/*
 * A sticker placed freely on a post with position, scale and angle, stored as resource and
 * thumbnail ids and serialized into the float-item markup that PostBean parses.
 */
package net.syrevia.secretdiarylib.model;

public class FloatPostBeanItemSticker extends FloatPostBeanItem {

    private int resourceId;
    private int thumbnailResourceId;
    private StickerBean stickerBean;

    public FloatPostBeanItemSticker(float x, float y, float scaleX, float scaleY, float angle, int resourceId, int thumbnailResourceId) {
        super(x, y, scaleX, scaleY, angle);
        this.resourceId = resourceId;
        this.thumbnailResourceId = thumbnailResourceId;
    }

    public FloatPostBeanItemSticker(float x, float y, int resourceId, int thumbnailResourceId) {
        super(x, y);
        this.resourceId = resourceId;
        this.thumbnailResourceId = thumbnailResourceId;
    }

    /**
     * Only the two ids are copied from the StickerBean; getSticker later builds a new bean from
     * them.
     */
    public FloatPostBeanItemSticker(float x, float y, StickerBean sticker) {
        this(x, y, sticker.getResId(), sticker.getThumbId());
    }

    public FloatPostBeanItemSticker(float x, float y, float scaleX, float scaleY, float angle, StickerBean sticker) {
        this(x, y, scaleX, scaleY, angle, sticker.getResId(), sticker.getThumbId());
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getThumbnailResourceId() {
        return thumbnailResourceId;
    }

    @Override
    public String toString() {
        // Writes seven semicolon-separated fields, which is exactly the count
        // PostBean.extractFloatItems needs to restore scale and angle.
        return String.format("{STICKER:%d;%d;%s;%s;%s;%s;%s}", resourceId, thumbnailResourceId, Float.toString(getX()),
                Float.toString(getY()), Float.toString(getScaleX()), Float.toString(getScaleY()), Float.toString(getAngle()));
    }

    /**
     * Creates the StickerBean on first call and returns the same instance afterwards.
     */
    public StickerBean getSticker() {
        if(stickerBean == null) {
            stickerBean = new StickerBean(resourceId, thumbnailResourceId);
        }
        return stickerBean;
    }
}
