package com.obmedor.benchmark.full.obb;

import com.google.android.vending.a.a.a.DownloaderService;

/**
 * The app's expansion-file download service: the downloader library's service, as declared in the manifest.
 */
public class ObbDownloaderService extends DownloaderService {
}
