/*
 * Holds an immutable snapshot of two long progress counters and four text fields, such as speed
 * and time remaining, and carries it through an Android Parcel. The public constructor builds a
 * snapshot, writeToParcel flattens it, and the protected Parcel constructor restores it, so the
 * two must keep the same field order.
 */
package com.obmedor.benchmark.full.obb;

import android.os.Parcel;
import android.os.Parcelable;

public class ObbDownloadInfo implements Parcelable {
	/**
	 * Android finds this static field by name when it rebuilds instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new ObbDownloadInfoCreator();
	private String mDownloadPercent;
	private String mDownloadSize;
	private String mKilobytesPerSecond;
	private long mOverallProgress;
	private long mOverallTotal;
	private String mTimeRemaining;

	public ObbDownloadInfo(long overallTotal, long overallProgress, String kilobytesPerSecond, String timeRemaining, String downloadPercent, String downloadSize) {
		this.mOverallTotal = overallTotal;
		this.mOverallProgress = overallProgress;
		this.mKilobytesPerSecond = kilobytesPerSecond;
		this.mTimeRemaining = timeRemaining;
		this.mDownloadPercent = downloadPercent;
		this.mDownloadSize = downloadSize;
	}

	/**
	 * Reads the two longs and then the four strings in exactly the order writeToParcel wrote them;
	 * a mismatch would silently swap values.
	 */
	protected ObbDownloadInfo(Parcel in) {
		this.mOverallTotal = in.readLong();
		this.mOverallProgress = in.readLong();
		this.mKilobytesPerSecond = in.readString();
		this.mTimeRemaining = in.readString();
		this.mDownloadPercent = in.readString();
		this.mDownloadSize = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero means the parcel holds no special objects such as file descriptors.
		return 0;
	}

	public String getDownloadPercent() {
		return this.mDownloadPercent;
	}

	public String getDownloadSize() {
		return this.mDownloadSize;
	}

	public String getKilobytesPerSecond() {
		return this.mKilobytesPerSecond;
	}

	public long getOverallProgress() {
		return this.mOverallProgress;
	}

	public long getOverallTotal() {
		return this.mOverallTotal;
	}

	public String getTimeRemaining() {
		return this.mTimeRemaining;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		// Field order here must match the Parcel constructor.
		out.writeLong(this.mOverallTotal);
		out.writeLong(this.mOverallProgress);
		out.writeString(this.mKilobytesPerSecond);
		out.writeString(this.mTimeRemaining);
		out.writeString(this.mDownloadPercent);
		out.writeString(this.mDownloadSize);
	}
}
