/*
 * Lists the expected expansion files and keeps the last saved version in default shared
 * preferences under "ObbVersionCode". checkExpansionFiles runs e.a on each entry's path and size.
 * isObbVersionCurrent compares only the first entry with that saved value, which
 * ObbValidateService writes after a successful check.
 */
package com.obmedor.benchmark.full.obb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.vending.a.a.e;

public class ObbPrefs {
    public static final ObbEntry[] expansionFiles = {
            new ObbEntry(true, 8000300, 541118718),
    };

    public static boolean checkExpansionFiles(Context context) {
        // Fails at the first entry that e.a rejects; an empty array would return true.
        for (ObbEntry obbEntry : expansionFiles) {
            if (!e.a(context, e.a(context, obbEntry.isMain, obbEntry.fileVersion), obbEntry.fileSize, false)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isObbVersionCurrent(Context context) {
        return expansionFiles[0].fileVersion <= getSavedObbVersion(context);
    }

    public static int getSavedObbVersion(Context context) {
        // The default is the first entry's own version, so before anything is saved,
        // isObbVersionCurrent returns true.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getInt("ObbVersionCode", expansionFiles[0].fileVersion);
    }

    public static void saveObbVersion(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        edit.putInt("ObbVersionCode", expansionFiles[0].fileVersion);
        edit.apply();
    }
}
