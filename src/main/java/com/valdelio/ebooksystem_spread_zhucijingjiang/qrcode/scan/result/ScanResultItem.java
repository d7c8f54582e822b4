/*
 * Holds one scan match: book data id, query id, page id, page args and display text. Parcelable
 * lets a list of them travel in a bundle to BookQRCodeScanResultActivity. The constructor reads
 * the fields in the same order writeToParcel writes them, and both must be changed together.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanResultItem implements Parcelable {

	// 变量
	
	public String dataId 	= null;
	public String queryId 	= null;
	public String pageId 	= null;
	public String pageArgs 	= null;
	public String desc 		= null;
	
	// 构造器
	
	public ScanResultItem() {}
	
	// Parcel
	
	public ScanResultItem(Parcel in) {
		// Must follow the same order as writeToParcel, or the fields will be read into the wrong
		// slots.
		dataId 		= in.readString();
		queryId 	= in.readString();
		pageId 		= in.readString();
		pageArgs 	= in.readString();
		desc 		= in.readString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are carried, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dataId);
		dest.writeString(queryId);
		dest.writeString(pageId);
		dest.writeString(pageArgs);
		dest.writeString(desc);
	}
	
	/**
	 * Used by the framework to rebuild items, e.g. when getParcelableArrayList reads the list
	 * back.
	 */
	public static final Parcelable.Creator<ScanResultItem > CREATOR =
		new Parcelable.Creator<ScanResultItem>() {

			@Override
			public ScanResultItem createFromParcel(Parcel in) {
				return new ScanResultItem(in);
			}

			@Override
			public ScanResultItem[] newArray(int size) {
				return new ScanResultItem[size];
			}
			
		};
	
}
