/*
 * An editable text chunk of a post, holding the text plus cursor and focus state used by the
 * editor.
 */
package net.syrevia.secretdiarylib.model;

public class PostBeanItemText extends PostBeanItem {

    public static final String TYPE_TEXT = "T";

    private String mText;

    /**
     * Cursor position and focus are editor state only and are never written into the serialized
     * post.
     */
    private int mCursorPosition = 0;
    private boolean mFocused = false;

    public PostBeanItemText(int positionStart, String text) {
        // The end offset is one past the text length plus one more: "abc" starting at 5 ends at 9.
        super(positionStart, positionStart + text.length() + 1);
        mText = text;
    }

    @Override
    public void clear() {
    }

    // Returns text editor content for diary post editing
    @Override
    public String toString() {
        // Returns the bare text, so PostBean.toString writes it unchanged between markup items.
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setCursorPosition(int cursorPosition) {
        mCursorPosition = cursorPosition;
    }

    public int getCursorPosition() {
        return mCursorPosition;
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
    }

    public boolean getFocused() {
        return mFocused;
    }
}
