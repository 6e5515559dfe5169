/*
 * Holds the image and thumbnail resource ids and an assistant id for one dress; the one-argument
 * constructor leaves the thumbnail zero and assistantId null.
 */
package net.syrevia.secretdiarylib.model;

public class DressBean {

    private int resId;
    private int thumbId;
    private String assistantId;

    public DressBean(int resId) {
        this.resId = resId;
    }

    public DressBean(int resId, int thumbId, String assistantId) {
        this.resId = resId;
        this.thumbId = thumbId;
        this.assistantId = assistantId;
    }

    public int getResId() {
        return resId;
    }

    public int getThumbId() {
        return thumbId;
    }

    public String getAssistantId() {
        return assistantId;
    }

}
