/*
 * Registered with Robolectric under the provider authority the app calls, it answers getType from
 * the types map, keyed by the URI's last path segment, and records each insert's values and each
 * delete's selection for the tests to read back. install puts the companion package into the
 * shadow package manager at a given version code, so a lookup of that app finds it. query and
 * update do nothing.
 */
package com.obmedor.benchmark.full;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The companion benchmark app's data provider, as far as this app uses it: MIME types it answers, rows it gets. */
public class CompanionProvider extends ContentProvider {
    public static final String PACKAGE = "com.obmedor.ABenchMark";
    /**
     * A segment with no entry answers null.
     */
    final Map<String, String> types = new HashMap<>();
    final List<ContentValues> inserted = new ArrayList<>();
    final List<String> deleted = new ArrayList<>();

    /**
     * Must run before the code under test reaches the authority; each call sets up a new instance
     * whose lists start empty.
     */
    static CompanionProvider register() {
        return Robolectric.setupContentProvider(CompanionProvider.class, "com.obmedor.benchmark.provider.udata");
    }

    /** Installs the companion app itself, at this version code. */
    static void install(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(versionCode);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return types.get(uri.getLastPathSegment());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the given URI unchanged, so callers get a non-null result.
        inserted.add(values);
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports one row deleted, whatever the selection.
        deleted.add(selection);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
