/*
 * Lists the application's frames, each shown as a thumbnail in an image button, with the position
 * used as the item id. getView inflates frame_selection_item only when no recycled view is passed
 * in, and stores a FrameHolder in its tag. Later calls reuse that holder, so the button lookup
 * happens once per view. Every bind sets adjustViewBounds and the frame's thumbnail resource, so a
 * recycled view always shows the frame for its new position.
 */
package net.syrevia.secretdiarylib.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.FrameBean;

public class FrameSelectionAdapter extends BaseAdapter {

    private List<FrameBean> frames;
    private SecretDiaryApplication context;

    public FrameSelectionAdapter(SecretDiaryApplication context) {
        this.context = context;
        // The list is read once; getCount and getItem use this reference.
        frames = context.getFrames();
    }

    public int getCount() {
        return frames.size();
    }

    public Object getItem(int idx) {
        return frames.get(idx);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the button lookup for one inflated row; the lookup runs on first use, not at
     * construction.
     */
    static class FrameHolder {
        private View            mRootView;
        private ImageView       mFrameButton;

        FrameHolder(View rootView){
            this.mRootView = rootView;
        }

        ImageView getFrameButton() {
            if (mFrameButton == null)
                mFrameButton = (ImageView) mRootView.findViewById(R.id.frameButton);
            return mFrameButton;
        }
    }

    public View getView(int position, View view, ViewGroup parent) {

        FrameBean frame = (FrameBean) this.getItem(position);

        //setting the view
        if (view == null) {
            view = View.inflate(context, R.layout.frame_selection_item, null);
            FrameHolder holder = new FrameHolder(view);
            view.setTag(holder);
        }

        // The cast relies on every recycled view having come from this adapter, which tags each
        // view it inflates.
        FrameHolder holder = (FrameHolder)view.getTag();
        // Set on every bind so the image view's bounds follow each thumbnail's aspect ratio.
        holder.getFrameButton().setAdjustViewBounds(true);
        holder.getFrameButton().setImageResource(frame.getThumbnailResourceId());
        return view;
    }
}
