package com.taldevik.launcher

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.graphics.drawable.toBitmap
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Host for home-screen app widgets.
 *
 * A launcher is the one place an app can be ITS OWN widget host, so this owns an
 * [AppWidgetHost], lists installed providers for the picker, and drives the
 * bind + configure round-trip:
 *
 *  1. The app allocates a widget id.
 *  2. `bindAppWidgetIdIfAllowed` grants it (silently if allowed, else
 *     [REQUEST_BIND] lets the user trust this launcher).
 *  3. If the provider declares a configure activity, [REQUEST_CONFIGURE] runs it.
 *  4. Only a fully RESULT_OK'd id is persisted; anything else deletes the id.
 */
object HomeWidgets {
    private const val HOST_ID = 3550

    /** Floor for a widget's size, in dp. */
    const val MIN_WIDTH_DP = 96
    const val MIN_HEIGHT_DP = 56

    private const val DEFAULT_MAX_WIDTH_DP = 560
    private const val DEFAULT_MAX_HEIGHT_DP = 360
    private const val MAX_PREFERRED_PREVIEW_PIXELS = 360
    private const val MIN_PREFERRED_PREVIEW_PIXELS = 192
    private const val PREFS = "home_launcher"
    private const val KEY = "widgets"

    private const val REQUEST_BIND = 3537
    private const val REQUEST_CONFIGURE = 3538
    /** Reconfigure an already-placed widget; the RESULT_OK id is already saved. */
    private const val REQUEST_RECONFIGURE = 3539

    data class Placed(val id: Int, val widthDp: Int, val heightDp: Int)

    var widgets by mutableStateOf(emptyList<Placed>())
        private set

    /** Installed providers, for the picker. Built off the main thread via
     *  [loadProviders] and cached; null until it first loads. */
    data class Provider(
        val info: AppWidgetProviderInfo,
        /** The provider's own label, or the app label when it has none. */
        val label: String,
        /** The owning app's label, or its package name. */
        val appLabel: String,
        val preview: Bitmap?,
        /** The provider's default placement size, from [defaultSize]. */
        val widthDp: Int,
        val heightDp: Int,
    )

    var providers by mutableStateOf<List<Provider>?>(null)
        private set

    private var loaded = false

    private val main = Handler(Looper.getMainLooper())

    private var host: Host? = null

    private fun host(context: Context): Host =
        host ?: Host(context.applicationContext).also { host = it }

    private var pendingId = 0
    private var pendingInfo: AppWidgetProviderInfo? = null
    /** Non-null when the placement came from a pin request instead of the picker. */
    private var pendingPinRequest: LauncherApps.PinItemRequest? = null

    /** Restore persisted placements, dropping any whose provider is gone. */
    fun load(context: Context) {
        // Runs once per process; startListening and addPinned both call it, and a second run would
        // overwrite widgets placed since.
        if (loaded) return
        loaded = true
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return
        val manager = AppWidgetManager.getInstance(context)
        // Corrupt or malformed JSON yields no placements instead of crashing Home.
        val parsed = runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val json = array.getJSONObject(index)
                Placed(json.getInt("id"), json.getInt("w"), json.getInt("h"))
            }
        }.getOrDefault(emptyList())
        val valid = parsed.filter { placed -> manager.getAppWidgetInfo(placed.id) != null }
        // Release the ids of placements whose provider is gone.
        parsed.filterNot { it in valid }.forEach { host(context).deleteAppWidgetId(it.id) }
        widgets = valid
        // Rewrite storage only when stale ids were dropped, so the next load doesn't try them
        // again.
        if (valid.size != parsed.size) save(context)
    }

    fun startListening(context: Context) {
        load(context)
        // Never let a host binding failure take down Home.
        runCatching { host(context).startListening() }
    }

    fun stopListening(context: Context) {
        runCatching { host(context).stopListening() }
    }

    fun info(context: Context, id: Int): AppWidgetProviderInfo? =
        AppWidgetManager.getInstance(context).getAppWidgetInfo(id)

    /** The host view, or null when the id has no provider. */
    fun createView(context: Context, id: Int): HomeWidgetView? {
        val info = info(context, id) ?: return null
        return host(context).createView(context, id, info) as? HomeWidgetView
    }

    fun applySize(view: AppWidgetHostView, widthDp: Int, heightDp: Int) {
        // Android 12+ takes exact sizes; older versions take a min/max range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.updateAppWidgetSize(Bundle(), listOf(SizeF(widthDp.toFloat(), heightDp.toFloat())))
        } else {
            view.updateAppWidgetSize(null, widthDp, heightDp, widthDp, heightDp)
        }
    }

    /**
     * Enumerate providers off the main thread (`getInstalledProviders` goes over
     * IPC). A provider that fails to load is skipped.
     */
    fun loadProviders(context: Context) {
        // A non-null list is the cache; refreshProviders clears it to force a rebuild.
        if (providers != null) return
        val appContext = context.applicationContext
        Thread({
            val pm = appContext.packageManager
            val manager = AppWidgetManager.getInstance(appContext)
            val density = appContext.resources.displayMetrics.densityDpi
            // A provider whose label, preview or size throws is dropped from the list rather than
            // failing the whole enumeration.
            val built = manager.installedProviders.mapNotNull { info ->
                runCatching {
                    val packageLabel = runCatching {
                        pm.getApplicationLabel(pm.getApplicationInfo(info.provider.packageName, 0)).toString()
                    }.getOrElse { info.provider.packageName }
                    val preview = info.loadPreviewImage(appContext, density)
                        ?: info.loadIcon(appContext, density)
                    val bitmap = preview?.let { drawable ->
                        val width = drawable.intrinsicWidth.takeIf { it > 0 }
                            ?: MIN_PREFERRED_PREVIEW_PIXELS
                        val height = drawable.intrinsicHeight.takeIf { it > 0 }
                            ?: MIN_PREFERRED_PREVIEW_PIXELS
                        // Scale both sides by one ratio, capping the longer side.
                        val scale = min(1f, MAX_PREFERRED_PREVIEW_PIXELS.toFloat() /
                            maxOf(width, height).toFloat())
                        drawable.toBitmap(
                            (width * scale).roundToInt().coerceAtLeast(1),
                            (height * scale).roundToInt().coerceAtLeast(1),
                        )
                    }
                    val (widthDp, heightDp) = defaultSize(appContext, info)
                    val providerLabel = info.loadLabel(pm)?.toString()?.trim().orEmpty()
                        .ifEmpty { packageLabel }
                    Provider(info, providerLabel, packageLabel, bitmap, widthDp, heightDp)
                }.getOrNull()
            }.sortedWith(compareBy<Provider, String>(String.CASE_INSENSITIVE_ORDER) { it.appLabel }
                .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label })
            // Compose state is published on the main thread only.
            main.post { providers = built }
        }, "widget-providers").start()
    }

    /** Re-enumerate after an install/replace (the data is lazy + cached). */
    fun refreshProviders(context: Context) {
        providers = null
        loadProviders(context)
    }

    /**
     * A fresh placement's size: the larger of `minWidth`/`minHeight` and, on
     * Android 12+, the recommended `target*Cells` at 80dp a cell, clamped into a
     * sane band. [Provider.widthDp]/[Provider.heightDp] ARE this.
     */
    private fun defaultSize(context: Context, info: AppWidgetProviderInfo): Pair<Int, Int> {
        val density = context.resources.displayMetrics.density
        // minWidth/minHeight are in pixels, so dividing by density gives dp; 330px at density 2.75
        // is 120dp.
        var width = (info.minWidth / density).roundToInt()
        var height = (info.minHeight / density).roundToInt()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Example: targetCellWidth 4 gives 320dp, which wins over a smaller minWidth.
            if (info.targetCellWidth > 0) width = maxOf(width, info.targetCellWidth * 80)
            if (info.targetCellHeight > 0) height = maxOf(height, info.targetCellHeight * 80)
        }
        // Width is floored at 160dp for a fresh placement, wider than the MIN_WIDTH_DP floor used
        // by minSize for resizing.
        return width.coerceIn(160, DEFAULT_MAX_WIDTH_DP) to
            height.coerceIn(MIN_HEIGHT_DP, DEFAULT_MAX_HEIGHT_DP)
    }

    /** The provider's minimum resize size in dp, falling back to its minimum size,
     *  never below [MIN_WIDTH_DP]/[MIN_HEIGHT_DP]. */
    fun minSize(context: Context, id: Int): Pair<Int, Int> {
        // An id with no provider still gets the global floor so a resize gesture has bounds.
        val info = info(context, id) ?: return MIN_WIDTH_DP to MIN_HEIGHT_DP
        val density = context.resources.displayMetrics.density
        // A minResize of 0 means the provider declared none, so its minimum size stands in.
        val width = (if (info.minResizeWidth > 0) info.minResizeWidth else info.minWidth) / density
        val height = (if (info.minResizeHeight > 0) info.minResizeHeight else info.minHeight) / density
        return width.roundToInt().coerceAtLeast(MIN_WIDTH_DP) to
            height.roundToInt().coerceAtLeast(MIN_HEIGHT_DP)
    }

    /** Start the bind + configure flow for a provider. */
    fun add(activity: Activity, provider: Provider) {
        // A second add while one is pending is ignored, so pendingId, pendingInfo and
        // pendingPinRequest always describe a single flow.
        if (pendingId != 0) return
        add(activity, provider.info, pinRequest = null)
    }

    /**
     * Start the add flow for a pin request. True while the add still waits on an
     * activity result.
     */
    fun addPinned(activity: Activity, request: LauncherApps.PinItemRequest): Boolean {
        if (pendingId != 0) return false
        val info = request.getAppWidgetProviderInfo(activity) ?: return false
        load(activity)
        add(activity, info, request)
        // pendingInfo is still set only when the flow is waiting on the bind or configure
        // activity; an immediate place or abandon has already cleared it.
        return pendingInfo != null
    }

    /** Allocate an id and bind it, asking the user when binding isn't already allowed. */
    private fun add(
        activity: Activity,
        info: AppWidgetProviderInfo,
        pinRequest: LauncherApps.PinItemRequest?,
    ) {
        val id = host(activity).allocateAppWidgetId()
        pendingId = id
        pendingInfo = info
        pendingPinRequest = pinRequest

        val manager = AppWidgetManager.getInstance(activity)
        val bound = runCatching {
            manager.bindAppWidgetIdIfAllowed(id, info.profile, info.provider, null)
        }.getOrDefault(false)
        // When binding is granted silently there is no activity result, so the flow continues
        // inline.
        if (bound) bound(activity, id, info)
        else {
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
            val launched = runCatching { activity.startActivityForResult(intent, REQUEST_BIND) }
            // If the bind activity can't start, no result will ever arrive, so the allocated id is
            // released now rather than leaked.
            if (launched.isFailure) abandon(activity)
        }
    }

    private fun bound(activity: Activity, id: Int, info: AppWidgetProviderInfo) {
        val pinRequest = pendingPinRequest
        if (pinRequest == null) {
            configure(activity, id, info)
            return
        }

        val accepted = runCatching {
            // An expired request or a refused accept drops the new id.
            pinRequest.isValid && pinRequest.accept(
                Bundle().apply { putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, id) },
            )
        }.getOrDefault(false)
        // A pin-request widget skips the configure step and is placed as soon as the request is
        // accepted.
        if (accepted) place(activity, id, info) else abandon(activity)
    }

    private fun configure(activity: Activity, id: Int, info: AppWidgetProviderInfo) {
        // A provider whose configuration is optional is placed without opening it.
        val configurationOptional = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            info.widgetFeatures and
            AppWidgetProviderInfo.WIDGET_FEATURE_CONFIGURATION_OPTIONAL != 0
        // With no configure activity the bound id is placed directly.
        if (info.configure == null || configurationOptional) {
            place(activity, id, info)
            return
        }
        val launched = runCatching {
            host(activity).startAppWidgetConfigureActivityForResult(activity, id, 0, REQUEST_CONFIGURE, null)
        }
        // A configure activity that fails to launch still places the widget, since the id is
        // already bound.
        if (launched.isFailure) place(activity, id, info)
    }

    /**
     * True when the provider declares a configure activity the user may open on an
     * already-placed widget. API 28 added `widgetFeatures`; on older devices a
     * declared configure activity is the only statement available, so honour it.
     */
    fun canReconfigure(context: Context, id: Int): Boolean {
        val info = info(context, id) ?: return false
        if (info.configure == null) return false
        // Before API 28 any declared configure activity counts as reconfigurable.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
            info.widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE != 0
    }

    /** Open a placed widget's configure activity again. Its result needs no handling. */
    fun reconfigure(activity: Activity, id: Int) {
        runCatching {
            host(activity).startAppWidgetConfigureActivityForResult(
                activity,
                id,
                0,
                REQUEST_RECONFIGURE,
                null,
            )
        }
    }

    /**
     * Finish an add. True when this callback owned the requestCode.
     * A bind or configure activity that comes back NOT OK drops the pending id,
     * so nothing is placed or saved.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int): Boolean {
        when (requestCode) {
            REQUEST_BIND -> {
                val info = pendingInfo
                // A result arriving with no pending info (for example after the process was
                // recreated) abandons instead of placing.
                if (resultCode == Activity.RESULT_OK && info != null) {
                    bound(activity, pendingId, info)
                } else {
                    abandon(activity)
                }
            }
            REQUEST_CONFIGURE -> {
                val info = pendingInfo
                if (resultCode == Activity.RESULT_OK && info != null) place(activity, pendingId, info)
                else abandon(activity)
            }
            // The widget was saved at placement, so a cancelled reconfigure changes nothing.
            REQUEST_RECONFIGURE -> Unit // already placed; nothing to persist
            else -> return false
        }
        return true
    }

    /** Drop a pending (allocated but unplaced) widget id. */
    private fun abandon(context: Context) {
        // Id 0 marks "nothing pending", so it is never deleted.
        if (pendingId != 0) host(context).deleteAppWidgetId(pendingId)
        pendingInfo = null
        pendingPinRequest = null
        pendingId = 0
    }

    private fun place(context: Context, id: Int, info: AppWidgetProviderInfo) {
        // Placement always starts at the default size; resize stores any later change.
        val (w, h) = defaultSize(context, info)
        // Pending state is cleared before saving so a new add can start.
        pendingInfo = null
        pendingPinRequest = null
        pendingId = 0
        widgets = widgets + Placed(id, w, h)
        save(context)
    }

    /** Persist a new drag-resized footprint (dp). */
    fun resize(context: Context, id: Int, widthDp: Int, heightDp: Int) {
        widgets = widgets.map {
            if (it.id == id) it.copy(widthDp = widthDp, heightDp = heightDp) else it
        }
        save(context)
    }

    /** Move a widget up (-1) or down (+1) the list. */
    fun move(context: Context, id: Int, by: Int) {
        val idx = widgets.indexOfFirst { it.id == id }
        val to = idx + by
        if (idx < 0 || to !in widgets.indices) return
        // removeAt runs first, so a move by +1 lands the item one slot lower in the shortened
        // list.
        widgets = widgets.toMutableList().apply { add(to, removeAt(idx)) }
        save(context)
    }

    fun remove(context: Context, id: Int) {
        // The id is released from the host before the entry is removed, so the provider stops
        // updating it.
        host(context).deleteAppWidgetId(id)
        widgets = widgets.filterNot { it.id == id }
        save(context)
    }

    private fun save(context: Context) {
        val array = JSONArray()
        widgets.forEach {
            array.put(JSONObject().put("id", it.id).put("w", it.widthDp).put("h", it.heightDp))
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, array.toString()).apply()
    }

    /**
     * The [AppWidgetHostView] the host returns from [createView].
     *
     * A provider's inner clickable/scrollable subviews consume their own touches,
     * so [onInterceptTouchEvent] watches for a held finger and, once the
     * long-press timeout passes, claims the gesture and calls [onLongPress].
     */
    class HomeWidgetView(context: Context) : AppWidgetHostView(context) {

        private var downX = 0f
        private var downY = 0f
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var longPressed = false
        var onLongPress: (() -> Unit)? = null

        private val longPressRunnable = Runnable {
            longPressed = true
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            onLongPress?.invoke()
        }

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Each new gesture clears the flag so a previous long-press doesn't steal it.
                    longPressed = false
                    downX = event.x
                    downY = event.y
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    // A finger that moves past the touch slop is not a long-press.
                    if (hypot(event.x - downX, event.y - downY) > touchSlop) {
                        removeCallbacks(longPressRunnable)
                    }
                }
                // A second finger also cancels the long-press, so pinches and multi-touch gestures
                // reach the provider.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN ->
                    removeCallbacks(longPressRunnable)
            }
            // Once the runnable has fired, returning true takes the gesture away from the
            // provider's child views.
            return longPressed
        }

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // The rest of a gesture that no child took skips onInterceptTouchEvent, as does one
            // that a child claimed, so it is watched here too.
            if (event.actionMasked != MotionEvent.ACTION_DOWN) onInterceptTouchEvent(event)
            // A down that nothing takes is kept, so its up still ends the pending long-press.
            return super.dispatchTouchEvent(event) || event.actionMasked == MotionEvent.ACTION_DOWN
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (longPressed) {
                // The rest of a claimed gesture is consumed until it ends, and then the flag
                // resets.
                if (event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                ) longPressed = false
                return true
            }
            return super.onTouchEvent(event)
        }
    }

    /**
     * HOST_ID keys this launcher's allocated ids; changing it orphans every saved id.
     */
    private class Host(context: Context) : AppWidgetHost(context, HOST_ID) {
        // Every host view is a HomeWidgetView so long-press reaches the launcher.
        override fun onCreateView(
            context: Context,
            appWidgetId: Int,
            appWidget: AppWidgetProviderInfo?,
        ): AppWidgetHostView = HomeWidgetView(context)
    }
}
