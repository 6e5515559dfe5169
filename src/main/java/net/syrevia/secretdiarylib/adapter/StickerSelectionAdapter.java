/*
 * Feeds a list view with one image row per sticker, drawn from each sticker's thumbnail resource.
 * Rows reuse the frame-selection layout and its frameButton image view, so a change to that layout
 * changes both lists.
 */
package net.syrevia.secretdiarylib.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.StickerBean;

/**
 * Lists a thumbnail for each sticker given. Item ids are plain positions.
 */
public class StickerSelectionAdapter extends BaseAdapter {

    private List<StickerBean> stickers;
    private SecretDiaryApplication context;

    public StickerSelectionAdapter(SecretDiaryApplication context, List<StickerBean> stickers) {
        this.context = context;
        this.stickers = stickers;
    }

    public int getCount() {
        return stickers.size();
    }

    public Object getItem(int idx) {
        return stickers.get(idx);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        // getItem returns Object, so the cast is needed; a position outside the list throws from
        // List.get.
        StickerBean sticker = (StickerBean) this.getItem(position);

        // Same one-image row as the frames list.
        if (view == null) {
            // Inflated with no parent, so the layout's root size parameters are not applied; a
            // recycled view skips this and keeps its tree.
            view = View.inflate(context, R.layout.frame_selection_item, null);
        }

        ImageView stickerButton = (ImageView) view.findViewById(R.id.frameButton);
        // Lets the ImageView resize to the thumbnail's aspect ratio instead of keeping a fixed
        // box.
        stickerButton.setAdjustViewBounds(true);
        stickerButton.setImageResource(sticker.getThumbId());
        return view;
    }
}
