/*
 * A Parcelable factory for ObbDownloadInfo: createFromParcel passes the parcel to the
 * ObbDownloadInfo constructor, which reads the fields back, and newArray gives an array of nulls
 * of the asked size.
 */
package com.obmedor.benchmark.full.obb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ObbDownloadInfo from a Parcel (its CREATOR).
 */
public class ObbDownloadInfoCreator implements Parcelable.Creator<ObbDownloadInfo> {
    @Override
    public ObbDownloadInfo createFromParcel(Parcel in) {
        return new ObbDownloadInfo(in);
    }

    @Override
    public ObbDownloadInfo[] newArray(int size) {
        return new ObbDownloadInfo[size];
    }
}
