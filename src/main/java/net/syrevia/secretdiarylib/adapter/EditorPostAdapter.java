/*
 * Backs the post editor list, where a post is an ordered list of items: text items shown as
 * editable fields, and image, audio or sticker items shown as images. A single shared
 * PostItemTextWatcher is moved to whichever text field is being edited, writes typed text back
 * into the matching text item by index, and marks that item as the focused one. Focus and
 * selection callbacks retarget that watcher and record the cursor, both per item and in
 * mInsertCursorOffset. insert uses that offset to split text around new media, and remove joins
 * the text on either side of a removed item. The mSettingText and mRequestingFocus flags mute
 * selection callbacks that getView triggers itself.
 */
package net.syrevia.secretdiarylib.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItem;
import net.syrevia.secretdiarylib.model.PostBeanItemSticker;
import net.syrevia.secretdiarylib.model.PostBeanItemText;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;
import net.syrevia.secretdiarylib.view.SelectionEditText;

public class EditorPostAdapter extends BaseAdapter implements View.OnFocusChangeListener, SelectionEditText.Delegate{
    private static final String LOG_TAG = "EditorPostAdapter";

    /**
     * Callbacks to the host: inEdition reports the index of a text field that gains focus,
     * onTextChanged fires on each edit of the watched item, and onAfterTextChanged fires once the
     * new text is stored in the model.
     */
    public interface Delegate {
        void inEdition(int postItemIndex);
        void onTextChanged(int itemIndex);
        void onAfterTextChanged();
    }

    /**
     * Finds its child views lazily, once per root view; mOriginalPosition is the position at
     * creation and is used only in log output.
     */
    static class PostItemHolder {
        private View mRootView;
        private SelectionEditText mEditText;
        private ImageView mImageView;
        private int		mOriginalPosition;

        PostItemHolder(View rootView, int originalPosition) {
            mRootView = rootView;
            mOriginalPosition = originalPosition;
        }

        ImageView getImageView() {
            if (mImageView == null)
                mImageView = (ImageView) mRootView.findViewById(R.id.post_item_image);
            return mImageView;
        }

        SelectionEditText getEditView() {
            if (mEditText == null)
                mEditText = (SelectionEditText) mRootView.findViewById(R.id.post_item_edit_text);
            return mEditText;
        }

        View getRootView() {
            return mRootView;
        }
    }

    /**
     * One instance is shared by the whole adapter; an item index of -1 means it has not yet been
     * pointed at any item, so its callbacks do nothing.
     */
    static class PostItemTextWatcher implements TextWatcher {
        private Delegate    mDelegate;
        private PostBean    mPostBean;
        private int         mPostItemIndex = -1;

        void setPostBean(PostBean postBean) {
            this.mPostBean = postBean;
        }

        void setDelegate(Delegate delegate) {
            this.mDelegate = delegate;
        }

        void setPostItemIndex(int index) {
            mPostItemIndex = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Edits are reported only after focus or selection has set an item index.
            if (mPostBean != null && mPostItemIndex > -1) {
                Log.d(LOG_TAG, String.format("On Text changed item: %d text: %s", mPostItemIndex, s));
                PostBeanItem item = mPostBean.getItems().get(mPostItemIndex);

                    if (mDelegate != null)
                        mDelegate.onTextChanged(mPostItemIndex);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mPostBean != null && mPostItemIndex > -1) {
                Log.d(LOG_TAG, String.format("On after text changed item: %d text: %s", mPostItemIndex, s));
                PostBeanItem postBeanItem = mPostBean.getItems().get(mPostItemIndex);
                // Only text items take edits; the item is flagged as focused and every other text
                // item is cleared, so that when getView rebuilds the rows, only this field asks
                // for focus again.
                if (postBeanItem != null && postBeanItem instanceof PostBeanItemText) {
                    PostBeanItemText pbi = (PostBeanItemText) postBeanItem;
                    Log.d(LOG_TAG, String.format("Set focused ATC %d", mPostItemIndex));
                    pbi.setFocused(true);
                    // Set the others as Blur
                    for (int i = 0; i < mPostBean.getItems().size(); i++) {
                        if (i == mPostItemIndex)
                            continue;
                        postBeanItem = mPostBean.getItems().get(i);
                        if (postBeanItem instanceof PostBeanItemText) {
                            PostBeanItemText itemText = (PostBeanItemText) postBeanItem;
                            itemText.setFocused(false);
                        }
                    }
                    // The model text changes only here, after the edit; onTextChanged above just
                    // notifies the delegate.
                    pbi.setText(s.toString());
                    if (mDelegate != null)
                        mDelegate.onAfterTextChanged();
                }
            }
        }
    }

    private Context         mContext;
    private PostBean        mPost;
    private PostItemTextWatcher mTextWatcher;
    /**
     * Start of the last selection reported by any text field, reset to 0 by remove; insert uses it
     * as the split point inside the text item at the given index.
     */
    private int             mInsertCursorOffset = 0;
    /**
     * While true, focus changes still move the watcher but leave the items' focused flags
     * unchanged.
     */
    private boolean         mShowingSoftKeyboard = false;
    /**
     * True while getView loads text into a field, so the selection events that setText raises are
     * ignored.
     */
    private boolean         mSettingText = false;
    /**
     * True while getView calls requestFocus, for the same reason.
     */
    private boolean         mRequestingFocus = false;

    public EditorPostAdapter(Context context, PostBean post) {
        this.mContext = context;
        this.mPost = post;
        // The watcher must share the adapter's post so that the indices it receives refer to the
        // same list.
        mTextWatcher = new PostItemTextWatcher();
        mTextWatcher.setPostBean(post);
    }

    @Override
    public int getCount() {
        return mPost.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return mPost.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setDelegate(Delegate delegate){
        mTextWatcher.setDelegate(delegate);
    }

    public void setPostBean(PostBean post) {
        mPost = post;
        // The watcher is repointed too; otherwise typing would keep writing into the old post's
        // items.
        mTextWatcher.setPostBean(post);
        notifyDataSetChanged();
    }

    public void clear() {
        mPost.getItems().clear();
        notifyDataSetChanged();
    }

    /**
     * A negative index inserts nothing, and text items are always appended at the end whatever the
     * index. For an image, audio or sticker item, a positive offset means the cursor sits in the
     * text item at index; if that item is not text, nothing is inserted.
     */
    public void insert(PostBeanItem object, int index) {
        Log.d(LOG_TAG, String.format("Index: %d, Position : %d", index, mInsertCursorOffset));
        if (index >= 0) {
            // Depend of the type
            if (object instanceof PostBeanItemText) {
                mPost.getItems().add(object);
                notifyDataSetChanged();
            } else if (object instanceof PostBeanItemUri || object instanceof PostBeanItemSticker) {
                if (mInsertCursorOffset > 0) {
                    PostBeanItem pbi = mPost.getItems().get(index);
                    if (pbi instanceof PostBeanItemText) {
                        PostBeanItemText pbiText = (PostBeanItemText) pbi;
                        // Example: text "Hello" at index 2 with offset 3 leaves "Hel" at 2, puts
                        // the media at 3 and "lo" in a new text item at 4.
                        if (mInsertCursorOffset < pbiText.getText().length()) {
                            // It is inside text
                            String firstPart = pbiText.getText().substring(0, mInsertCursorOffset);
                            String lastPart = pbiText.getText().substring(mInsertCursorOffset);
                            pbiText.setText(firstPart);
                            mPost.getItems().add(index + 1, object);
                            mPost.getItems().add(index + 2, new PostBeanItemText(0, lastPart));
                            notifyDataSetChanged();
                        } else if (mInsertCursorOffset >= pbiText.getText().length()) {
                            // It is at the end of the text
                            mPost.getItems().add(index + 1, object);
                            // This is true when the media just added is the last item, so an empty
                            // text item follows it; otherwise one is added only when the next item
                            // is not text.
                            if (index + 1 == mPost.getItems().size() - 1)
                                mPost.getItems().add(index + 2, new PostBeanItemText(0, ""));
                            else if (!(mPost.getItems().get(index + 2) instanceof PostBeanItemText))
                                mPost.getItems().add(index + 2, new PostBeanItemText(0, ""));
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    // With offset 0 the media goes before the text at index. Example: [T] with
                    // index 0 becomes [empty, media, T]; no trailing text is added because the
                    // media is not last.
                    mPost.getItems().add(index, new PostBeanItemText(0, ""));
                    mPost.getItems().add(index + 1, object);
                    if (index + 1 == mPost.getItems().size() - 1)
                        mPost.getItems().add(index + 2, new PostBeanItemText(0, ""));
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Index 0 is never removed. Example: [T "ab", media, T "cd"] with remove(1) first merges into
     * "abcd" and drops the item at 2, then drops the media, leaving [T "abcd"].
     */
    public void remove(int index) {
        if (index > 0 && index < mPost.getItems().size()){
            if (index - 1 >= 0 && index + 1 < mPost.getItems().size()) {
                // Check if need to join two items
                PostBeanItem postBeanItemPrevious = mPost.getItems().get(index - 1);
                PostBeanItem postBeanItemNext = mPost.getItems().get(index + 1);
                if (postBeanItemPrevious instanceof PostBeanItemText && postBeanItemNext instanceof PostBeanItemText) {
                    PostBeanItemText previousText = (PostBeanItemText) postBeanItemPrevious;
                    PostBeanItemText nextText = (PostBeanItemText) postBeanItemNext;
                    previousText.setText(previousText.getText() + nextText.getText());
                    // The later item is removed first so that index still points at the item being
                    // removed.
                    mPost.getItems().remove(index + 1);
                }
            }
            mPost.getItems().remove(index);
            notifyDataSetChanged();
            // The next insert then uses the offset-0 path until a selection event sets a new
            // offset.
            mInsertCursorOffset = 0;
        }
    }

    /**
     * Text rows ignore convertView and inflate a new field on each call, so watcher, tag and focus
     * are set up from scratch each time; image rows reuse a recycled view whose tag holds its
     * holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SecretDiaryApplication application = (SecretDiaryApplication)mContext.getApplicationContext();
        LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        PostBeanItem postBeanItem = (PostBeanItem)getItem(position);

        if (getItemViewType(position) == 0) {
            convertView = inflater.inflate(R.layout.adapter_editor_post_text, parent, false);
            PostItemHolder holder =  new PostItemHolder(convertView, position);
            // Set font
            Typeface typeFace = application.getFont2();
            holder.getEditView().setTypeface(typeFace);
            PostBeanItemText pbi = (PostBeanItemText)postBeanItem;
            Log.d(LOG_TAG, String.format("Getting view %d  Loading text item: %s focused: %b",position,pbi.getText(),pbi.getFocused()));
            // Set text
            holder.getEditView().removeTextChangedListener(mTextWatcher);
            mSettingText = true;
            holder.getEditView().setText(pbi.getText());
            mSettingText = false;
            // Add text change listener
            holder.getEditView().setOnFocusChangeListener(this);
            // The position in the tag is how the focus and selection callbacks map a field back to
            // its item.
            holder.getEditView().setTag(Integer.valueOf(position));
            // setDelegate is to get notifications when selection change
            holder.getEditView().setDelegate(this);
            holder.getEditView().addTextChangedListener(mTextWatcher);
            // Focus item if needed
            if (pbi.getFocused() && !holder.getEditView().isFocused()) {
                mRequestingFocus = true;
                holder.getEditView().requestFocus();
                mRequestingFocus = false;
                if (pbi.getCursorPosition() >= 0 && pbi.getCursorPosition() <= holder.getEditView().getText().length())
                    holder.getEditView().setSelection(pbi.getCursorPosition());
            }
        } else {
            PostItemHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_editor_post_image, parent, false);
                holder = new PostItemHolder(convertView, position);
                convertView.setTag(holder);
            } else
                holder = (PostItemHolder)convertView.getTag();
            // Set content
            if (postBeanItem instanceof PostBeanItemUri) {
                Log.d(LOG_TAG, String.format("Getting view %d [%d] Image Reseting text item", position, holder.mOriginalPosition));
                PostBeanItemUri pbi = (PostBeanItemUri)postBeanItem;
            	// Audio items show a fixed icon instead of loading their uri.
            	if(PostBeanItemUri.TYPE_AUDIO.equals(pbi.getType()))
            		Picasso.with(mContext).load(R.drawable.icon_audio).into(holder.getImageView());
            	else {
                	Picasso.with(mContext).load(pbi.getUri()).into(holder.getImageView());
            	}
            } else if (postBeanItem instanceof PostBeanItemSticker) {
                Log.d(LOG_TAG, String.format("Getting view %d [%d] Sticker Reseting text item", position, holder.mOriginalPosition));
                PostBeanItemSticker pbi = (PostBeanItemSticker)postBeanItem;
                Picasso.with(mContext).load(pbi.getResourceId()).into(holder.getImageView());
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for text items and 1 for all others; this must agree with getViewTypeCount and with
        // the cast in getView, which assumes type 0 is text.
        PostBeanItem item = mPost.getItems().get(position);

        if (item instanceof PostBeanItemText)
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public void setShowingSoftKeyboard(boolean value) {
        mShowingSoftKeyboard = value;
    }

    /**
     * The Integer tag and the text cast assume v is one of the text fields set up in getView, the
     * only views given this listener.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText) {
            EditText editText = (EditText)v;
            int itemIndex = (Integer)editText.getTag();
            Log.d(LOG_TAG, String.format("Focus change %b - %d [Keyboard : %b]", hasFocus, itemIndex, mShowingSoftKeyboard));
            // The tag can hold a position that is stale after items are added or removed, hence
            // the bounds check.
            if (itemIndex >= 0 && itemIndex < getCount()) {
                PostBeanItemText pbi = (PostBeanItemText) getItem(itemIndex);
                // Set focus only and is not taking by the soft keyboard
                if (!mShowingSoftKeyboard) {
                    if (hasFocus) {
                        // Take the focus
                        Log.d(LOG_TAG, String.format("Set focused %d", itemIndex));
                        pbi.setFocused(true);
                        // Set the others as Blur
                        for (int i = 0; i < mPost.getItems().size(); i++) {
                            if (i == itemIndex)
                                continue;
                            PostBeanItem item = mPost.getItems().get(i);
                            if (item instanceof PostBeanItemText) {
                                PostBeanItemText itemText = (PostBeanItemText) item;
                                itemText.setFocused(false);
                            }
                        }

                    } else {
                        Log.d(LOG_TAG, String.format("Lost focus %d", itemIndex));
                        pbi.setFocused(false);
                    }
                }

                // Losing focus detaches the watcher. Gaining focus points it at this index,
                // removing it first so it is never registered twice on the same field.
                if (!hasFocus) {
                	Log.d(LOG_TAG, String.format("Removing text watcher %d", itemIndex));
                    editText.removeTextChangedListener(mTextWatcher);
                } else {
                    Log.d(LOG_TAG, String.format("Adding text watcher %d [cursor : %d]", itemIndex, pbi.getCursorPosition()));
                    mTextWatcher.setPostItemIndex(itemIndex);
                    editText.removeTextChangedListener(mTextWatcher);
                    editText.addTextChangedListener(mTextWatcher);
                    if (mTextWatcher.mDelegate != null)
                        mTextWatcher.mDelegate.inEdition(itemIndex);
                    // Restores the cursor saved for this item, but only if it fits the current
                    // text.
                    if (pbi.getFocused() && pbi.getCursorPosition() >= 0 && pbi.getCursorPosition() <= editText.getText().length())
                        editText.setSelection(pbi.getCursorPosition());
                }
            		editText.dispatchWindowFocusChanged(hasFocus);
            }
        }
    }

    /**
     * Ignored while getView is setting text or requesting focus. The watcher moves to this field
     * only if it is already attached and watching another index.
     */
    @Override
    public void onSelectionChange(EditText editText, int selStart, int selEnd) {
        if (!mSettingText && !mRequestingFocus) {
            Log.d(LOG_TAG, String.format("Selection change tag: %s sel: %d [%s] {watcher: %d}",
                    editText.getTag(), selStart, editText.getText(), mTextWatcher.mPostItemIndex));
            if (editText.getTag() instanceof Integer) {
                int index = (Integer)editText.getTag();
                // Check if is attach
                if (mTextWatcher.mPostItemIndex != -1 && mTextWatcher.mPostItemIndex != index) {
                    Log.d(LOG_TAG, String.format("Updating text change listener %d", index));
                    mTextWatcher.setPostItemIndex(index);
                    editText.removeTextChangedListener(mTextWatcher);
                    editText.addTextChangedListener(mTextWatcher);
                }
                // Set cursor position for the correct post item
                if (index > -1 && index < mPost.getItems().size()) {
                    // The cast assumes the tagged index names a text item, which holds while the
                    // tag matches the current list.
                    PostBeanItemText pbi = (PostBeanItemText) getItem(index);
                    pbi.setCursorPosition(selStart);
                }
            }
            // Kept for insert, which splits the text item at this offset.
            mInsertCursorOffset = selStart;
        }
    }

}
