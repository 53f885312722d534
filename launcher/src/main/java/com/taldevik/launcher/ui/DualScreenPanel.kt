package com.taldevik.launcher.ui

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.text.format.DateFormat
import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import java.util.Date
import kotlinx.coroutines.delay

/**
 * The menu panel shown on a second display. The panel is hosted by
 * [DualScreenActivity]; state and callbacks are shared through this
 * process-wide singleton.
 */
object DualScreenPanel {
    /** State the panel shows; null when none is published. */
    var model by mutableStateOf<DualPanelModel?>(null)

    private var activity: DualScreenActivity? = null
    private var launching = false
    private var displayId = -1
    private var ownerTask = -1

    /** The live typing request, if any. */
    var typing by mutableStateOf<TypingRequest?>(null)
        private set
    var typingShown by mutableStateOf(false)
        private set

    var available by mutableStateOf(false)
        private set

    /**
     * The two setters keep available equal to "activity attached or launch in flight", whichever
     * flag changes.
     */
    private fun setActivity(value: DualScreenActivity?) {
        activity = value
        available = value != null || launching
    }

    private fun setLaunching(value: Boolean) {
        launching = value
        available = value || activity != null
    }

    /** Display the panel is on, or -1 when not shown. */
    val shownOn: Int get() = if (activity == null && !launching) -1 else displayId

    val attached: Boolean get() = activity != null

    fun startTyping(request: TypingRequest) { typing = request; typingShown = true }
    fun stopTyping() { typing = null; typingShown = false }
    /** Stop only if [request] is the current request. */
    fun stopTyping(request: TypingRequest) { if (typing === request) stopTyping() }
    /** Show the keyboard again if a request is still open. */
    fun showTyping() { if (typing != null) typingShown = true }
    /** Hide the keyboard and close the current request. */
    fun finishTyping() {
        // Take the request first, because hideTyping and later calls may change typing before
        // close runs.
        val request = typing
        hideTyping()
        request?.close()
    }

    /** Hide only the virtual keyboard panel. */
    fun hideTyping() { typingShown = false }
    fun updateTyping(value: TextFieldValue) {
        val request = typing ?: return
        // Skips the write when nothing changed, to avoid extra state updates.
        if (request.value != value) request.value = value
    }

    /** Open the panel on [display]; [task] is the task to return focus to.
     *  No-op if already shown there. */
    fun show(context: Context, display: Int, task: Int) {
        // Same display means no relaunch; any other display first tears down the current panel.
        if (shownOn == display) return
        hide()
        displayId = display
        ownerTask = task
        setLaunching(true)
        val intent = Intent(context, DualScreenActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        // On a failed start, undo the launching state so shownOn returns -1 and a later show can
        // retry.
        runCatching {
            context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(display).toBundle())
        }.onFailure {
            setLaunching(false)
            displayId = -1
        }
    }

    /** Close the panel. */
    fun hide() {
        stopTyping()
        setLaunching(false)
        displayId = -1
        val open = activity
        open?.finishAndRemoveTask()
        setActivity(null)
    }

    // — DualScreenActivity hooks ---------------------------------------------

    /** Host activity is up on [host]. Returns false if no panel is launching
     *  or attached; an older host is finished. */
    internal fun attach(host: DualScreenActivity): Boolean {
        // A host that starts when no show is pending or attached is refused, so stale launches
        // stay closed.
        if (!launching && activity == null) return false
        // Only one host is kept; a different older host is finished before the new one is stored.
        activity?.takeUnless { it === host }?.finishAndRemoveTask()
        setActivity(host)
        setLaunching(false)
        return true
    }

    /** Bring the owner task back to the front, if one is known. */
    internal fun returnFocus(context: Context) {
        val task = ownerTask
        // A value of -1 means no owner task; a refused move to front is ignored.
        if (task >= 0) runCatching {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .moveTaskToFront(task, 0)
        }
    }

    /** Host activity went away. */
    internal fun detach(host: DualScreenActivity) {
        // Only the current host may clear state, so a late detach from a replaced host does
        // nothing.
        if (activity === host) {
            setActivity(null)
            displayId = -1
        }
    }
}

/**
 * Dual-screen panel content and the publisher that feeds it a [DualPanelModel].
 */

/**
 * The secondary-display panel: the app name, the selected section's title and a clock up top;
 * a grid of destination tiles (the selected one signal-tinted, with badges for attention and
 * store downloads); and a Resume strip while a game is running.
 */
@Composable
fun DualPanelContent(model: DualPanelModel) {
    val s = MaterialTheme.colorScheme
    val p = LocalPalette.current
    Column(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Brand + the open section's title, with the clock at its right end.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), color = p.signal,
                fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(12.dp))
            Text(stringResource(railLabelIcon(model.selected).first),
                Modifier.weight(1f), color = s.onBackground, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            PanelClock()
        }
        // The tile grid fills the space between the header and the Resume strip: three
        // columns (four past six keys), the rows sharing the height evenly, each at least 64dp.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Six keys fit in 3 columns by 2 rows. From seven keys on, 4 columns keep the row
            // count down.
            val columns = if (model.keys.size <= 6) 3 else 4
            // Ceiling division: 7 keys in 4 columns give 2 rows.
            val rows = (model.keys.size + columns - 1) / columns
            val gap = 12.dp
            // Example: 300dp of height, 2 rows and a 12dp gap give (300 - 12) / 2 = 144dp per row.
            // The 64dp floor wins only when many rows share a short panel.
            val cellH = ((maxHeight - gap * (rows - 1)) / rows).coerceAtLeast(64.dp)
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                model.keys.chunked(columns).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth().height(cellH),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { key ->
                            PanelTile(key, selected = key == model.selected,
                                attention = key in model.badges,
                                badgeCount = if (key == "stores") model.storeDownloads else 0,
                                Modifier.weight(1f),
                                onClick = { model.onSelect(key) })
                        }
                        // Spacers fill the unused trailing slots so the last row's tiles keep
                        // the same width as the others.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // Resume strip, shown while a game is running.
        if (model.running != null) {
            // Clickable comes before padding, so the whole 56dp strip, padding included, takes the
            // tap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(p.good.copy(alpha = 0.18f))
                    .clickable(role = Role.Button, onClick = model.onResume)
                    .testTag("dual-resume")
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(p.good))
                Spacer(Modifier.size(12.dp))
                // Names the running game.
                Text(stringResource(R.string.rail_resume_named, model.running),
                    color = s.onBackground, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * A destination tile: icon + label, signal-tinted when selected. [attention] shows an amber
 * dot and [badgeCount] a count pill in the top-end corner.
 */
@Composable
private fun PanelTile(key: String, selected: Boolean, attention: Boolean,
                      badgeCount: Int, modifier: Modifier,
                      onClick: () -> Unit) {
    val s = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val (labelRes, icon) = railLabelIcon(key)
    val shape = RoundedCornerShape(18.dp)
    // Clipping before clickable keeps the press ripple inside the rounded shape.
    Box(
        modifier
            .fillMaxSize()
            .clip(shape)
            .background(if (selected) p.signal.copy(alpha = 0.16f) else s.surface)
            .border(if (selected) 2.dp else 1.dp,
                if (selected) p.signal else Color.White.copy(alpha = 0.06f), shape)
            .clickable(role = Role.Tab, onClick = onClick)
            .testTag("dual-rail-$key"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No content description, since the label below already names the tile.
            Icon(icon, contentDescription = null, Modifier.size(34.dp),
                tint = if (selected) p.signal else s.onSurfaceVariant)
            Text(stringResource(labelRes),
                Modifier.padding(horizontal = 6.dp),
                color = if (selected) p.signal else s.onBackground,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (attention) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(12.dp)
                    .size(10.dp).clip(CircleShape).background(attentionAmber),
            )
        }
        // Store-downloads count pill, capped at "9+".
        if (badgeCount > 0) {
            Text(
                if (badgeCount > 9) "9+" else badgeCount.toString(),
                Modifier.align(Alignment.TopEnd).padding(10.dp)
                    .clip(RoundedCornerShape(8.dp)).background(p.signal)
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = p.onSignal, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** The panel's clock: the current time in the device's time format, refreshed each minute. */
@Composable
private fun PanelClock() {
    val context = LocalContext.current
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            // The delay is the time left until the next whole minute, so the text flips on the
            // boundary rather than up to a minute late. For example, 15,000 ms past the minute
            // gives a 45,000 ms delay. Keyed on Unit, the loop starts once and is cancelled when
            // the clock leaves the composition.
            delay(60_000L - now % 60_000L)   // wake right at the next minute boundary
        }
    }
    // getTimeFormat follows the device's 12/24-hour setting.
    val time = DateFormat.getTimeFormat(context).format(Date(now))
    Text(time, color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Publishes the launcher state to [DualScreenPanel] as a [DualPanelModel] after each
 * composition, and clears it when this leaves the composition.
 */
@Composable
fun DualPanelPublisher(
    s: FrontEndState,
    selected: String,
    onSelect: (String) -> Unit,
    a: FrontEndActions,
) {
    // A badge shows only when its key is also in navigationKeys(s), because tiles test key
    // membership. This set only ever holds "setup", and the count pill goes only to "stores", so the
    // dot and the pill never share a tile.
    val badges = buildSet {
        if (setupNeedsAttention(s)) add("setup")
    }
    val model = DualPanelModel(
        keys = navigationKeys(s),
        selected = selected,
        badges = badges,
        storeDownloads = s.storeDownloadsActive,
        running = s.running,
        theme = s.theme,
        appScale = s.appScale,
        onSelect = onSelect,
        onResume = a.onResume,
    )
    // SideEffect runs after every successful composition, so the panel always holds the model from
    // the latest committed state and never one from an abandoned composition.
    SideEffect { DualScreenPanel.model = model }
    // Keyed on Unit, onDispose runs only when the publisher leaves the composition, not on
    // recomposition, so the panel is cleared exactly once.
    DisposableEffect(Unit) { onDispose { DualScreenPanel.model = null } }
}

/**
 * Page step for a key event: -1 for L2, 1 for R2, null for any other key.
 */
fun dualPageStep(event: KeyEvent): Int? = when {
    // Only the key code is checked, so a key's down and up events both return the same step.
    event.keyCode == KeyEvent.KEYCODE_BUTTON_L2 -> -1
    event.keyCode == KeyEvent.KEYCODE_BUTTON_R2 -> 1
    else -> null
}
