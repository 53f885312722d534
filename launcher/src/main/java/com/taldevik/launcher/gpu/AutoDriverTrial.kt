package com.taldevik.launcher.gpu

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs

// Trial for an auto-installed driver release. It is armed by session launches with the
// trial's drivers and kept once one of those sessions reaches READY. After
// UNREADY_STARTS_BEFORE_ROLLBACK starts that never got there, the previous drivers are
// restored and the release is remembered as bad.
object AutoDriverTrial {
  /**
   * A start counts once it is recorded, whether or not READY follows; at this value rollbackDue
   * reports the trial.
   */
  const val UNREADY_STARTS_BEFORE_ROLLBACK = 2

  private const val TAG = "AutoDriverTrial"
  private const val PREFS = "gpu_auto_trial"

  private val app get() = appRef
  /**
   * Set only by sessionStarting for a matching trial; cleared before any check so a ready signal
   * from an unrelated session is ignored.
   */
  @Volatile private var watching: Trial? = null
  /**
   * Kept because sessionReady takes no context; the application context is stored to avoid holding
   * an activity.
   */
  @Volatile private var appRef: Context? = null

  class Trial(
    val release: String,
    val name: String,
    val display: String,
    val linux: String,
    val previousDisplay: String,
    val previousLinux: String,
    val starts: Int,
  )

  /**
   * Identifies a release by key and version, so a new version of a bad key is tried again.
   */
  fun release(pair: DriverPairs.DriverPair): String = "${pair.key}@${pair.version}"

  /**
   * Returns null when no trial is armed; the count is the larger of the session and display
   * counters, since either path may have advanced it.
   */
  fun current(context: Context): Trial? {
    val p = prefs(context)
    val release = p.getString("release", null) ?: return null
    return Trial(
      release,
      p.getString("name", "") ?: "",
      p.getString("display", "") ?: "",
      p.getString("linux", "") ?: "",
      p.getString("previousDisplay", "") ?: "",
      p.getString("previousLinux", "") ?: "",
      maxOf(p.getInt("starts", 0), p.getInt("displayStarts", 0)),
    )
  }

  fun begin(
    context: Context,
    release: String,
    name: String,
    display: String,
    linux: String,
    previousDisplay: String,
    previousLinux: String,
  ) {
    // Resets both counters, so beginning a new trial discards progress from any earlier one.
    prefs(context).edit()
      .putString("release", release)
      .putString("name", name)
      .putString("display", display)
      .putString("linux", linux)
      .putString("previousDisplay", previousDisplay)
      .putString("previousLinux", previousLinux)
      .putInt("starts", 0)
      .putInt("displayStarts", 0)
      .commit()
  }

  fun clear(context: Context) {
    // Keep known-bad releases across verdicts.
    val badReleases = bad(context)
    // Clearing and re-adding in one edit keeps the bad set while dropping every trial field.
    prefs(context).edit().clear().putStringSet("bad", badReleases).commit()
  }

  fun bad(context: Context): Set<String> =
    prefs(context).getStringSet("bad", emptySet()).orEmpty()

  // Counts a start whenever the trial's display driver is handed to a display, so the
  // trial advances even when no full session is started.
  fun displayStarting(context: Context, display: String) {
    val p = prefs(context)
    if (p.getString("release", null) == null) return
    if (p.getString("display", "") != display) return
    // Builds on the larger counter so display and session starts advance one total rather than two
    // separate ones.
    val starts = maxOf(p.getInt("displayStarts", 0), p.getInt("starts", 0))
    p.edit().putInt("displayStarts", starts + 1).commit()
  }

  fun sessionStarting(context: Context, display: String, linux: String) {
    val t = current(context)
    // Cleared first so a session with other drivers cannot be credited to the trial.
    watching = null
    if (t == null || t.display != display || t.linux != linux) return
    appRef = context.applicationContext
    watching = t
    val p = prefs(context)
    p.edit().putInt("starts", p.getInt("starts", 0) + 1).commit()
  }

  fun sessionReady() {
    val t = watching ?: return
    val context = app ?: return
    watching = null
    val now = current(context)
    // The trial may have been cleared, rolled back or replaced since the session started; only the
    // same release is kept.
    if (now?.release != t.release) return
    Log.i(TAG, "${t.release} reached a ready session; keeping it")
    clear(context)
    // It is now known-good: drop every other auto-installed driver.
    prune(context, setOf(t.display, t.linux))
  }

  fun rollbackDue(context: Context): Trial? = current(context)
    ?.takeIf { it.starts >= UNREADY_STARTS_BEFORE_ROLLBACK }

  fun rollBack(context: Context, trial: Trial) {
    Log.w(TAG, "${trial.release} never reached a ready session in ${trial.starts} starts; " +
      "restoring the previous drivers")
    // Each side is restored only if the user has not since switched it to something else.
    if (SessionPrefs.androidDriver(context) == trial.display) {
      SessionPrefs.setAndroidDriver(context, trial.previousDisplay)
    }
    if (SessionPrefs.linuxDriver(context) == trial.linux) {
      SessionPrefs.setLinuxDriver(context, trial.previousLinux)
    }
    val badReleases = bad(context) + trial.release
    // Wipes the trial fields so rollbackDue returns null afterwards, while the bad set grows by
    // this release.
    prefs(context).edit().clear().putStringSet("bad", badReleases).commit()
    // Remove the auto-installed drivers that nothing points at any more.
    prune(
      context,
      setOf(
        trial.previousDisplay,
        trial.previousLinux,
        SessionPrefs.androidDriver(context),
        SessionPrefs.linuxDriver(context),
      ),
    )
  }

  // Deletes the auto-installed drivers not in keep. A bundle is kept whole when either
  // of its halves is kept.
  fun prune(context: Context, keep: Set<String>) {
    val linux = LinuxVulkanDriverManager(context)
    val android = TurnipDriver(context)
    val ours = SessionPrefs.gpuAutoInstalled(context)
    // Only auto-installed drivers are candidates; drivers outside that set are never touched.
    val stale = ours - keep

    for (id in stale) {
      val bundle = com.taldevik.launcher.gpu.DriverBundle.containing(context, id, linux.isInstalled(id))
      if (bundle != null) {
        // Removing half a bundle would break the kept half, so the whole bundle stays.
        if (keep.contains(bundle.androidId) || keep.contains(bundle.linuxId)) continue
        com.taldevik.launcher.gpu.DriverBundle.remove(context, bundle)
        com.taldevik.launcher.gpu.TurnipReleases.forget(context, bundle.id)
      } else if (linux.isInstalled(id)) {
        linux.removeDriver(id)
      } else {
        android.remove(id)
      }
      com.taldevik.launcher.gpu.TurnipReleases.forget(context, id)
    }
    // The recorded set shrinks to the kept ids, including stale ids whose bundle was kept.
    SessionPrefs.setGpuAutoInstalled(context, ours.intersect(keep))
  }

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
