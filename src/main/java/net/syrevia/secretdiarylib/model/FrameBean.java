/*
 * Describes a frame by thumbnail and image resource ids plus an assistant id; emptyFrame starts
 * false and only setEmptyFrame changes it, it being the only mutable field.
 */
package net.syrevia.secretdiarylib.model;

public class FrameBean {

    private int thumbnailResourceId;
    private int imageResourceId;
    private String assistantId;
    private boolean emptyFrame = false;

    public FrameBean(int thumbnailResourceId, int imageResourceId, String assistantId) {
        this.thumbnailResourceId = thumbnailResourceId;
        this.imageResourceId = imageResourceId;
        this.assistantId = assistantId;
    }

    public int getThumbnailResourceId() {
        return thumbnailResourceId;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getAssistantId() {
        return assistantId;
    }

    public boolean isEmptyFrame() {
        return emptyFrame;
    }

    public void setEmptyFrame(boolean emptyFrame) {
        this.emptyFrame = emptyFrame;
    }
}
