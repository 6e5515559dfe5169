/*
 * Renders a post into a fixed layout of three text boxes and three image views, filling them from
 * the post's items in order, and tells a delegate when every image it asked for has arrived.
 * setPost clears the slots, joins each run of consecutive text items into the next free text box,
 * and starts a Picasso load for each of the first three non-text items, each into its own target.
 * Each target calls loadedFinished with its slot number on success or failure. The post counts as
 * ready only when all three loading flags are clear and setPost has finished starting its loads.
 */
package net.syrevia.secretdiarylib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.PostBean;
import net.syrevia.secretdiarylib.model.PostBeanItem;
import net.syrevia.secretdiarylib.model.PostBeanItemSticker;
import net.syrevia.secretdiarylib.model.PostBeanItemText;
import net.syrevia.secretdiarylib.model.PostBeanItemUri;

public class RenderPostForCurlEffectView extends LinearLayout {

    private PostBean mPostBean;
    /**
     * Result of the latest readiness check, written by loadedFinished.
     */
    private boolean mReady;
    /**
     * True while setPost walks the items, so loadedFinished holds back postReady until every load
     * has been started.
     */
    private boolean mSettingPost;

    /**
     * Picasso target for image slot 1; the three target classes differ only in their slot number
     * and image view.
     */
    class TargetImage1 implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            loadedFinished(1);
            mImageView1.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            // A failed load still counts as finished, so readiness is not blocked; the slot stays
            // empty.
            loadedFinished(1);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }

    class TargetImage2 implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            loadedFinished(2);
            mImageView2.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            loadedFinished(2);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }

    class TargetImage3 implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            loadedFinished(3);
            mImageView3.setImageBitmap(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            loadedFinished(3);
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }

    /**
     * Kept in fields because Picasso holds targets only weakly, and an unreferenced target could
     * be collected before its callback.
     */
    private TargetImage1 mTargetImage1;
    private TargetImage2 mTargetImage2;
    private TargetImage3 mTargetImage3;
    private EditText mEditText1, mEditText2, mEditText3;
    private ImageView mImageView1, mImageView2, mImageView3;
    /**
     * Each flag is true from the moment setPost starts that slot's load until its target reports
     * back.
     */
    private boolean mLoadingImage1;
    private boolean mLoadingImage2;
    private boolean mLoadingImage3;
    private Delegate mDelegate;

    public interface Delegate {
        /**
         * Called after the View is rendered and loaded any images
         */
        void postReady();
    }

    public RenderPostForCurlEffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGui();
    }

    public RenderPostForCurlEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGui();
    }

    public RenderPostForCurlEffectView(Context context) {
        super(context);
        initGui();
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Requires a non-null post with a non-null item list; the text boxes and image views are
     * emptied first so nothing from the previous post remains.
     */
    public void setPost(PostBean postBean) {
        mPostBean = postBean;
        mEditText1.setText("");
        mEditText2.setText("");
        mEditText3.setText("");
        mImageView1.setImageBitmap(null);
        mImageView2.setImageBitmap(null);
        mImageView3.setImageBitmap(null);
        // idx counts text boxes taken so far and imgIdx counts images started.
        int idx = 0;
        int imgIdx = 0;
        EditText lastEditText = null;
        mLoadingImage1 = false;
        mLoadingImage2 = false;
        mLoadingImage3 = false;
        mSettingPost = true;
        for (int i=0; i<mPostBean.getItems().size(); i++) {
            PostBeanItem postBeanItem = mPostBean.getItems().get(i);
            if (postBeanItem instanceof PostBeanItemText) {
                PostBeanItemText postBeanItemText = (PostBeanItemText)postBeanItem;
                // A null lastEditText means this is the first item or the previous item was not
                // text, so a new box is taken. For example, the items text, text, image, text put
                // the first two texts in box 1, the image in slot 1 and the last text in box 2.
                if (lastEditText == null) {
                    idx++;
                    switch (idx) {
                        case 1:
                            lastEditText = mEditText1;
                            break;
                        case 2:
                            lastEditText = mEditText2;
                            break;
                        case 3:
                            lastEditText = mEditText3;
                            break;
                        default:
                            break;
                    }
                }
                // After three text runs idx exceeds 3 and lastEditText stays null, so further text
                // is dropped here instead of being appended.
                if (idx <= 3) {
                    Editable lastText = lastEditText.getText();
                    lastText.append(postBeanItemText.getText());
                }
            } else {
                // A non-text item ends the current text run, so the next text starts a new box.
                lastEditText = null;
                imgIdx++;
                switch (imgIdx) {
                    case 1:
                        // The flag is set before loadImage because Picasso can deliver a bitmap
                        // from its memory cache synchronously inside the into call.
                        mLoadingImage1 = true;
                        loadImage(i, mTargetImage1);
                        break;
                    case 2:
                        mLoadingImage2 = true;
                        loadImage(i, mTargetImage2);
                        break;
                    case 3:
                        mLoadingImage3 = true;
                        loadImage(i, mTargetImage3);
                        break;
                    default:
                        break;
                }
            }
            // Stops after the third image, so later items, text included, are not rendered.
            if (imgIdx == 3) {
                break;
            }
        }
        mSettingPost = false;
        // With no images no load callback will come, so ready is reported right away. Images that
        // came from the memory cache during the loop called back already, so they are rechecked.
        if (imgIdx == 0) {
            if (mDelegate != null) {
                mDelegate.postReady();
            }
        } else {
            loadedFinished(0);
        }
    }

    /**
     * setPost has already set the slot's loading flag, and only a target callback clears it. Audio
     * items show the bundled audio icon, other uri items load their uri, and stickers load their
     * resource id.
     */
    private void loadImage(int position, Target t) {
        PostBeanItem postBeanItem = mPostBean.getItems().get(position);
        if (postBeanItem instanceof PostBeanItemUri) {
            PostBeanItemUri postBeanItemUri = (PostBeanItemUri) postBeanItem;
            if (PostBeanItemUri.TYPE_AUDIO.equals(postBeanItemUri.getType())) {
                Picasso.with(getContext()).load(R.drawable.icon_audio).into(t);
            } else {
                Picasso.with(getContext()).load(postBeanItemUri.getUri()).into(t);
            }
        } else if (postBeanItem instanceof PostBeanItemSticker) {
            PostBeanItemSticker postBeanItemSticker = (PostBeanItemSticker) postBeanItem;
            Picasso.with(getContext()).load(postBeanItemSticker.getResourceId()).into(t);
        }
    }

    private void initGui() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates render_post as this layout's children, which initGui then looks up by id.
        layoutInflater.inflate(R.layout.render_post, this);

        // The application object must be a SecretDiaryApplication; its getFont2 typeface is
        // applied to all three text boxes.
        Typeface typeFaceText = ((SecretDiaryApplication)getContext().getApplicationContext()).getFont2();

        mEditText1 = (EditText) findViewById(R.id.edit_1);
        mEditText1.setTypeface(typeFaceText);
        mImageView1 = (ImageView) findViewById(R.id.image_1);

        mEditText2 = (EditText) findViewById(R.id.edit_2);
        mEditText2.setTypeface(typeFaceText);
        mImageView2 = (ImageView) findViewById(R.id.image_2);

        mEditText3 = (EditText) findViewById(R.id.edit_3);
        mEditText3.setTypeface(typeFaceText);
        mImageView3 = (ImageView) findViewById(R.id.image_3);

        mTargetImage1 = new TargetImage1();
        mTargetImage2 = new TargetImage2();
        mTargetImage3 = new TargetImage3();
    }

    /**
     * Clears the finished slot's flag. Ready means all three flags are clear and setPost has started
     * all its loads; an unknown idx only rechecks them.
     */
    public void loadedFinished(int idx) {
        switch (idx) {
            case 1:
                mLoadingImage1 = false;
                break;
            case 2:
                mLoadingImage2 = false;
                break;
            case 3:
                mLoadingImage3 = false;
                break;
        }
        // Example: slots 1 and 2 pending, slot 1 finishes, flag 2 is still set, so nothing is
        // sent; slot 2 then finishes and postReady is sent. setPost calls this with 0 to send
        // postReady when every load had already finished during the loop.
        mReady = !mSettingPost && !mLoadingImage1 && !mLoadingImage2 && !mLoadingImage3;
        if (mReady) {
            if (mDelegate != null) {
                mDelegate.postReady();
            }
        }
    }
}
