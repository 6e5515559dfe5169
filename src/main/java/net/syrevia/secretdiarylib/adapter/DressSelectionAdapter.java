/*
 * Feeds a list or grid with one thumbnail per dress the application provides, using each position
 * as its item id. getView reuses a recycled view when one is passed in and otherwise inflates
 * dress_selection_item, then decodes the dress's thumbnail resource into a new bitmap and sets it
 * on the dress_thumb image view.
 */
package net.syrevia.secretdiarylib.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.syrevia.secretdiarylib.R;
import net.syrevia.secretdiarylib.SecretDiaryApplication;
import net.syrevia.secretdiarylib.model.DressBean;

public class DressSelectionAdapter extends BaseAdapter {

	private List<DressBean> dresses;
	private SecretDiaryApplication context;
	
	public DressSelectionAdapter(SecretDiaryApplication context) {
		this.context = context;
		dresses = context.getDresses();	
	}

	public int getCount() {
		return dresses.size();
	}

	public Object getItem(int idx) {
		return dresses.get(idx);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {

		// getItem returns Object, so the dress is cast back here.
		DressBean dress = (DressBean) this.getItem(position);

		//setting the view
		View dressItemView;
		if(view == null) {
			dressItemView = View.inflate(context, R.layout.dress_selection_item,null);
		} else {
			dressItemView = view;
		}

		// The bitmap is decoded on every call, including for recycled views, and wrapped with the
		// app resources so density scaling matches them.
		Bitmap dressThumbnailBm = BitmapFactory.decodeResource(context.getResources(),dress.getThumbId());
		BitmapDrawable dressThumbnailBmDrawable = new BitmapDrawable(context.getResources(), dressThumbnailBm);
		// The view is looked up on every bind because no holder is stored in the view's tag.
		ImageView dressButton = (ImageView) dressItemView.findViewById(R.id.dress_thumb);
		dressButton.setImageDrawable(dressThumbnailBmDrawable);
		
		return dressItemView;
	}
}
