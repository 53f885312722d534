/*
 * Immutable description of one expansion file: whether it is the main one, its version number and
 * its size.
 */
package com.obmedor.benchmark.full.obb;

public class ObbEntry {
    public final boolean isMain;
    public final int fileVersion;
    public final long fileSize;

    public ObbEntry(boolean isMain, int fileVersion, long fileSize) {
        this.isMain = isMain;
        this.fileVersion = fileVersion;
        this.fileSize = fileSize;
    }
}
