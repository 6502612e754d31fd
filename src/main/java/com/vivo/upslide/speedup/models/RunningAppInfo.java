/*
 * A Parcelable record of one running app: its package, task, process and application info,
 * foreground and speed-up flags, and last-used time. writeToParcel and readFromParcel must write
 * and read the fields in the same order. CREATOR rebuilds an instance through the Parcel
 * constructor.
 */
package com.vivo.upslide.speedup.models;

import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.os.Parcelable;

public class RunningAppInfo implements Parcelable {

	/**
	 * Not written to the parcel, so a copy made from a parcel always has priority 0.
	 */
	public int priority = 0;

	public String packageName;
	public ActivityManager.RunningTaskInfo taskInfo;
	public ActivityManager.RunningAppProcessInfo mProcessInfo;
	public ApplicationInfo appInfo;
	public boolean isForeground;
	public boolean isSpeedUp;

	// 上次使用时间
	public long lastUsedTime;

	public RunningAppInfo() {
		// no implementation
	}

	public RunningAppInfo(Parcel in) {
		readFromParcel(in);
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeParcelable(taskInfo, flags);
		dest.writeParcelable(mProcessInfo, flags);
		dest.writeParcelable(appInfo, flags);
		// Booleans go out as 1 or 0; readFromParcel treats only 1 as true.
		dest.writeInt(isForeground ? 1 : 0);
		dest.writeInt(isSpeedUp ? 1 : 0);
		dest.writeLong(lastUsedTime);
	}

	public void readFromParcel(Parcel source) {
		packageName = source.readString();
		// Each nested Parcelable is read with its own class's loader, and a null written here
		// reads back as null.
		taskInfo = source.readParcelable(ActivityManager.RunningTaskInfo.class.getClassLoader());
		mProcessInfo = source.readParcelable(ActivityManager.RunningAppProcessInfo.class.getClassLoader());
		appInfo = source.readParcelable(ApplicationInfo.class.getClassLoader());
		isForeground = source.readInt() == 1;
		isSpeedUp = source.readInt() == 1;
		lastUsedTime = source.readLong();
	}

	public static final Parcelable.Creator<RunningAppInfo> CREATOR =
			new Parcelable.Creator<RunningAppInfo>() {

				@Override
				public RunningAppInfo createFromParcel(Parcel source) {
					return new RunningAppInfo(source);
				}

				@Override
				public RunningAppInfo[] newArray(int size) {
					return new RunningAppInfo[size];
				}

			};

}
