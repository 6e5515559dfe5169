/*
 * Base of inline post items, carrying start and end offsets in the post text; the no-argument
 * constructor leaves both zero.
 */
package net.syrevia.secretdiarylib.model;

public abstract class PostBeanItem {

    private int positionStart;
    private int positionEnd;

    public PostBeanItem() {

    }

    public PostBeanItem(int positionStart, int positionEnd) {
        this.positionStart = positionStart;
        this.positionEnd = positionEnd;
    }

    public int getPositionStart() {
        return positionStart;
    }

    public int getPositionEnd() {
        return positionEnd;
    }

    public abstract void clear();

}
