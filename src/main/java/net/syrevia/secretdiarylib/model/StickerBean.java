/*
 * A sticker identified by a resource id and an optional thumbnail id, which stays 0 when the
 * one-argument constructor is used. It implements Parcelable so it can be passed through Android
 * parcels. CREATOR rebuilds instances by reading the two ints back in the same order writeToParcel
 * wrote them.
 */
package net.syrevia.secretdiarylib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StickerBean implements Parcelable{
	
	private int resId;
	private int thumbId;
	
	public StickerBean(int resId) {
		this.resId = resId;
	}

	public StickerBean(int resId, int thumbId) {
		this.resId = resId;
		this.thumbId = thumbId;
	}
	
	public StickerBean(Parcel p) {
		readFromParcel(p);
	}
	
	public int getResId() {
		return resId;
	}

	public int getThumbId() {
		return thumbId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(resId);
		dest.writeInt(thumbId);
	}

	private void readFromParcel(Parcel p) {
		this.resId = p.readInt();
		this.thumbId = p.readInt();
	}

	public static final Parcelable.Creator<StickerBean> CREATOR
			= new Parcelable.Creator<StickerBean>() {

		@Override
		public StickerBean createFromParcel(Parcel source) {
			return new StickerBean(source);
		}

		@Override
		public StickerBean[] newArray(int size) {
			return new StickerBean[size];
		}
	};

}
