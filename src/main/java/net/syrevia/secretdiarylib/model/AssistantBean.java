/*
 * Holds one assistant's id, title and whether it can be used, and carries them through a Parcel so
 * the bean can pass between Android components.
 */
package net.syrevia.secretdiarylib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An assistant of the diary. available tells whether it has been purchased (or is the default).
 */
public class AssistantBean implements Parcelable {

	private String id;
	private String title;
	private boolean available;

	public AssistantBean(String id, String title, boolean available) {
		this.id = id;
		this.title = title;
		this.available = available;
	}

	/**
	 * Used by CREATOR; fills the fields in the order writeToParcel wrote them.
	 */
	public AssistantBean(Parcel p) {
		readFromParcel(p);
	}

	public String getId() {
		return id;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public int describeContents() {
		// 0: the bean holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel: id, title, then availability.
		dest.writeString(id);
		dest.writeString(title);
		// The boolean travels as an int, 1 or 0; reading treats any non-zero as true.
		dest.writeInt(available ? 1 : 0);
	}

	private void readFromParcel(Parcel p) {
		this.id = p.readString();
		this.title = p.readString();
		this.available = p.readInt() != 0;
	}

	/**
	 * Android looks up CREATOR by name to rebuild the bean from a Parcel; newArray serves typed
	 * arrays.
	 */
	public static final Parcelable.Creator<AssistantBean> CREATOR
			= new Parcelable.Creator<AssistantBean>() {

		@Override
		public AssistantBean createFromParcel(Parcel source) {
			return new AssistantBean(source);
		}

		@Override
		public AssistantBean[] newArray(int size) {
			return new AssistantBean[size];
		}
	};

}
