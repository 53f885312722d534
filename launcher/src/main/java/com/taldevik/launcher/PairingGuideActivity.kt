/*
 * Guides the user through the developer-settings toggles and the wireless-debugging pairing, and
 * opens the matching system settings page for each step. A polled snapshot of the toggles and the
 * pairing service's stage flow both feed stepFor, which picks the current Step; that Step chooses
 * both the on-screen instruction and which settings page to open. On a fresh start or new intent,
 * launchPending is set, and onResume either opens settings at once or enters picture-in-picture
 * first, in which case onPictureInPictureModeChanged opens them. The composable then reopens
 * settings whenever the step changes, and start is the entry point.
 */
package com.taldevik.launcher

import android.app.ActivityOptions
import android.app.AppOpsManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.core.AppLanguage
import com.taldevik.launcher.core.GlobalSettings
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.WirelessAdbPairingService
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.PrimaryButton
import com.taldevik.launcher.ui.SecondaryButton
import kotlinx.coroutines.delay

/**
 * The pairing guide: walks the user through the settings toggles needed for
 * wireless debugging, opens the matching settings page (optionally on another
 * display) and floats in picture-in-picture meanwhile.
 *
 * [start] refuses to open without a settings display when picture-in-picture
 * is not available.
 */
class PairingGuideActivity : ComponentActivity() {

    /**
     * Held as Compose state so Guide switches between the compact and full layouts and
     * re-evaluates the back handler whenever it changes; it is set both from enterPip's return
     * value and from the picture-in-picture callback.
     */
    private var inPip by mutableStateOf(false)
    /**
     * True while a settings page still has to be opened for the current intent; launchSettings
     * clears it before opening, so onResume and the picture-in-picture callback cannot both open a
     * page for the same hand-off.
     */
    private var launchPending = false
    /**
     * Display id for the settings pages, or null when none was given; when set, onResume skips
     * picture-in-picture and the back handler is disabled.
     */
    private var settingsDisplay: Int? = null
    /**
     * When true, only the developer-options and child-process steps are used, the pairing stage is
     * ignored, Idle does not close the guide and Cancel leaves the pairing service alone.
     */
    private var toggleOnly = false

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context before attaching makes resource lookups here, including
        // stringResource in the composables, go through the context AppLanguage.wrap returns.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The -1 default and any negative id become null; for example an extra of 0 selects
        // display 0, while a missing extra means no separate display.
        settingsDisplay =
            intent.getIntExtra(EXTRA_DISPLAY, -1).takeIf { it >= 0 }
        toggleOnly = intent.getBooleanExtra(EXTRA_TOGGLE_ONLY, false)
        setContent { TaldeVikTheme { Guide() } }
        // Open settings once per fresh start, not again after a recreation.
        launchPending = savedInstanceState == null
    }

    // A new intent restarts the hand-off to settings.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new extras rather than those
        // of the first start.
        setIntent(intent)
        settingsDisplay =
            intent.getIntExtra(EXTRA_DISPLAY, -1).takeIf { it >= 0 }
        toggleOnly = intent.getBooleanExtra(EXTRA_TOGGLE_ONLY, false)
        // onResume runs after a new intent is delivered, so marking the launch pending here makes
        // it open the settings page again.
        launchPending = true
    }

    override fun onResume() {
        super.onResume()
        // Resuming without a pending launch, for example when coming back from settings, just
        // shows the guide.
        if (!launchPending) return
        // Already floating, or settings go to another display: open them now.
        if (inPip || settingsDisplay != null) {
            launchSettings()
            return
        }
        // Otherwise float first; settings open once PiP has been entered.
        enterPip()
        // enterPip stores the result of the request in inPip; when it succeeds launchPending stays
        // true and onPictureInPictureModeChanged opens settings once the window is floating.
        if (!inPip) {
            // PiP refused: open settings directly.
            launchSettings()
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        // Open the pending settings page once the guide is floating.
        if (isInPictureInPictureMode && launchPending) launchSettings()
    }

    private fun launchSettings() {
        launchPending = false
        // Runs outside composition, so it reads a fresh snapshot and the stage flow's current
        // value instead of the composable's polled values.
        val state = SettingsState.read(this)
        openSettings(
            stepFor(state, WirelessAdbPairingService.stage.value, toggleOnly),
        )
    }

    private fun enterPip() {
        // Requests a 4:3 floating window; the request's Boolean result, or false on any exception,
        // becomes inPip.
        inPip = try {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(4, 3))
                    .build(),
            )
        } catch (_: Throwable) {
            // PiP unavailable: the guide stays fullscreen.
            false
        }
    }

    private fun openSettings(step: Step) {
        // The build-number step opens the device-info page with the build number row highlighted;
        // every other step opens the developer-options page, highlighting the wireless-debugging
        // row except for the child-process step.
        val intent = if (step == Step.BUILD_NUMBER) {
            Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                .putExtra(HIGHLIGHT_KEY, "build_number")
        } else {
            Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
                // The child-process step opens the page without a highlight.
                if (step != Step.CHILD_PROCESS) {
                    putExtra(HIGHLIGHT_KEY, "toggle_adb_wireless")
                }
            }
        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // When a display was given, setLaunchDisplayId asks the system to show the settings
            // activity there; otherwise startActivity uses the default placement.
            if (settingsDisplay != null) {
                startActivity(
                    intent,
                    ActivityOptions.makeBasic()
                        .setLaunchDisplayId(settingsDisplay!!)
                        .toBundle(),
                )
            } else {
                startActivity(intent)
            }
        } catch (t: Throwable) {
            // If the specific page cannot be started, the general settings screen is tried
            // instead.
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Throwable) {
                // No settings surface at all — nothing further to do here.
            }
        }
    }

    private fun returnToApp() {
        // REORDER_TO_FRONT brings an existing FrontEndActivity in the task forward instead of
        // stacking a new one; the guide then finishes itself.
        startActivity(
            Intent(this, FrontEndActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ),
        )
        finish()
    }

    @Composable
    private fun Guide() {
        // Recomposes on every stage the pairing service emits.
        val stage by WirelessAdbPairingService.stage.collectAsState()
        // Poll the toggles so changes made in settings show up in the guide.
        val settings by produceState(SettingsState.read(this@PairingGuideActivity)) {
            while (true) {
                value = SettingsState.read(this@PairingGuideActivity)
                // A toggle changed in settings therefore reaches the guide within about half a
                // second.
                delay(500)
            }
        }
        val step = stepFor(settings, stage, toggleOnly)

        // React only when the step actually changes, not on every poll tick.
        var shownStep by remember { mutableStateOf(step) }
        LaunchedEffect(step) {
            if (shownStep == step) return@LaunchedEffect
            shownStep = step
            // For example, once developer options turn on in pairing mode the step moves from
            // BUILD_NUMBER to WIRELESS_DEBUGGING, and the developer page opens with the wireless
            // row highlighted; changes to CODE, WORKING, DONE or FAILED open nothing.
            when (step) {
                Step.BUILD_NUMBER, Step.CHILD_PROCESS,
                Step.WIRELESS_DEBUGGING, Step.PAIR -> openSettings(step)
                else -> Unit
            }
        }

        LaunchedEffect(stage) {
            // Pairing ended or was cancelled: the guide has nothing left to do.
            if (stage == WirelessAdbPairingService.Stage.Idle && !toggleOnly) {
                finish()
            }
        }

        // While fullscreen with no separate settings display, back floats the guide instead of
        // leaving it; otherwise back keeps its default behaviour.
        BackHandler(enabled = !inPip && settingsDisplay == null) { enterPip() }

        Box(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            if (inPip) CompactStep(step, stage) else FullGuide(step, stage)
        }
    }

    /** The floating window: ONE instruction + a demo of what to touch. */
    @Composable
    private fun CompactStep(step: Step, stage: WirelessAdbPairingService.Stage) {
        // SpaceBetween spreads the instruction, the visual and the dots over the small window's
        // full height.
        Column(
            Modifier.fillMaxSize().padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // Capped at three lines so a long instruction or error cannot push the visual out of
            // the small window.
            Text(
                instruction(step, stage),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            StepVisual(step, compact = true)
            StepDots(step)
        }
    }

    /**
     * A mock settings row for the current step: a switch for toggle steps,
     * a pulsing dot for the rows to tap. Nothing for the later steps.
     */
    @Composable
    private fun StepVisual(step: Step, compact: Boolean) {
        val signal = LocalPalette.current.signal
        // One endless beat drives the pulse ring and the toggle blink.
        val beat = rememberInfiniteTransition("guidePulse").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Restart),
            label = "beat",
        )
        // Each visual step assigns the row label in its branch; the last three steps return before
        // anything is drawn.
        val row: String
        when (step) {
            Step.BUILD_NUMBER -> {
                row = stringResource(R.string.pairguide_row_build_number)
            }
            Step.CHILD_PROCESS -> {
                row = stringResource(R.string.pairguide_row_child_process)
            }
            Step.WIRELESS_DEBUGGING -> {
                row = stringResource(R.string.pairguide_row_wireless)
            }
            Step.PAIR -> {
                row = stringResource(R.string.pairguide_row_pair)
            }
            Step.CODE -> {
                row = stringResource(R.string.adbpair_enter_code)
            }
            Step.WORKING, Step.DONE, Step.FAILED -> return
        }
        val onSurface = MaterialTheme.colorScheme.onSurface
        // The switch shows as on during the second half of each beat, so it blinks about every 450
        // ms.
        val on = beat.value > 0.5f

        val rowHeight = if (compact) 34.dp else 56.dp
        val shape = RoundedCornerShape(10.dp)
        Row(
            Modifier.fillMaxWidth()
                .height(rowHeight)
                .background(MaterialTheme.colorScheme.surfaceVariant, shape)
                .border(1.dp, signal.copy(alpha = 0.35f), shape)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                row,
                color = onSurface,
                style = if (compact) MaterialTheme.typography.labelMedium
                    else MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Toggle steps show a switch; the build-number, pair and code steps show the pulsing
            // tap dot instead.
            when (step) {
                Step.CHILD_PROCESS, Step.WIRELESS_DEBUGGING -> PixelToggle(on, signal, compact)
                else -> Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (step == Step.BUILD_NUMBER) {
                        // The build number is tapped seven times.
                        Text(
                            "×7",
                            color = signal,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                    Box(contentAlignment = Alignment.Center) {
                        // Over one beat the ring grows from 0.6 to 1.4 times its size while fading
                        // from opaque to invisible; at beat 0.5 it is full size at half opacity.
                        Box( // expanding, fading pulse ring
                            Modifier
                                .size(if (compact) 18.dp else 26.dp)
                                .scale(0.6f + beat.value * 0.8f)
                                .alpha(1f - beat.value)
                                .background(signal, CircleShape),
                        )
                        Box(
                            Modifier
                                .size(if (compact) 8.dp else 12.dp)
                                .background(signal, CircleShape),
                        )
                    }
                }
            }
        }

    }

    /** A settings-style switch, drawn on or off. */
    @Composable
    private fun PixelToggle(on: Boolean, signal: Color, compact: Boolean) {
        // The track is the knob height plus 4 dp, and the 2 dp padding on each side lets the knob
        // fill the track's height; its alignment moves the knob to the end when on.
        val trackW = if (compact) 26.dp else 40.dp
        val knob = if (compact) 12.dp else 18.dp
        Box(
            Modifier
                .width(trackW)
                .height(knob + 4.dp)
                .background(
                    if (on) signal.copy(alpha = 0.6f)
                    else MaterialTheme.colorScheme.outline,
                    CircleShape,
                )
                .padding(2.dp),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) { Box(Modifier.size(knob).background(Color.White, CircleShape)) }
    }

    @Composable
    private fun FullGuide(step: Step, stage: WirelessAdbPairingService.Stage) {
        // Caps the guide at 520 dp wide so it stays readable on wide screens.
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                stringResource(R.string.gate_title),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                instruction(step, stage),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
            StepVisual(step, compact = false)
            StepDots(step)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                when (step) {
                    // Finished or failed: only a way back to the app is offered.
                    Step.DONE, Step.FAILED -> PrimaryButton(
                        stringResource(R.string.common_back),
                        onClick = ::returnToApp,
                    )
                    else -> {
                        // Floats the guide first when settings open on this display, then opens
                        // the page directly instead of going through launchPending.
                        PrimaryButton(stringResource(R.string.gate_open_dev)) {
                            if (settingsDisplay == null) enterPip()
                            openSettings(step)
                        }
                        SecondaryButton(stringResource(R.string.common_cancel)) {
                            // Only the pairing flow cancels the pairing service; toggle-only runs
                            // return without touching it.
                            if (!toggleOnly) WirelessAdbPairingService.cancel(this@PairingGuideActivity)
                            returnToApp()
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun instruction(step: Step, stage: WirelessAdbPairingService.Stage): String =
        when (step) {
            Step.BUILD_NUMBER -> stringResource(R.string.pairguide_build_number)
            Step.CHILD_PROCESS -> stringResource(R.string.pairguide_child_process)
            Step.WIRELESS_DEBUGGING -> stringResource(R.string.pairguide_wireless)
            Step.PAIR -> stringResource(R.string.pairguide_pair)
            // On a retry, show the pairing service's error instead.
            Step.CODE -> {
                // A non-null error on CodeNeeded means an earlier attempt failed, so it replaces
                // the usual code prompt.
                val reason = (stage as? WirelessAdbPairingService.Stage.CodeNeeded)?.error
                if (reason != null) reason
                else stringResource(R.string.gate_step3)
            }
            // The Working stage's own step text serves as live progress, with the generic working
            // title as fallback.
            Step.WORKING -> (stage as? WirelessAdbPairingService.Stage.Working)?.step
                ?: stringResource(R.string.adbpair_title_working)
            Step.DONE -> stringResource(R.string.adbpair_title_done)
            // The Failed stage's error is shown when present, otherwise the generic failure title.
            Step.FAILED -> (stage as? WirelessAdbPairingService.Stage.Failed)?.error
                ?: stringResource(R.string.adbpair_title_failed)
        }

    @Composable
    private fun StepDots(step: Step) {
        // Each mode shows one dot per step it can ask the user to act on.
        val steps = if (toggleOnly) {
            listOf(Step.BUILD_NUMBER, Step.CHILD_PROCESS)
        } else {
            listOf(Step.BUILD_NUMBER, Step.WIRELESS_DEBUGGING, Step.PAIR, Step.CODE)
        }
        // A step outside the list, such as WORKING or DONE, maps to steps.size, so every dot is
        // filled and none is enlarged; for PAIR in pairing mode the index is 2, so dots 0 to 2 are
        // filled, dot 2 is larger and dot 3 stays outlined.
        val index = steps.indexOf(step).takeIf { it >= 0 } ?: steps.size
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            steps.forEachIndexed { i, _ ->
                Box(
                    Modifier.size(if (i == index) 8.dp else 6.dp)
                        .background(
                            if (i <= index) LocalPalette.current.signal
                            else MaterialTheme.colorScheme.outline,
                            CircleShape,
                        ),
                )
            }
            Spacer(Modifier.width(2.dp))
        }
    }

    /**
     * The first five values are steps the user acts on; the last three follow only from the
     * pairing stage, or DONE when all toggles are set in toggle-only mode.
     */
    enum class Step {
        BUILD_NUMBER, CHILD_PROCESS, WIRELESS_DEBUGGING, PAIR, CODE,
        WORKING, DONE, FAILED
    }

    /**
     * A data class, so equal snapshots compare equal and assigning an unchanged snapshot to the
     * polled state does not trigger a recomposition on every tick.
     */
    private data class SettingsState(
        val developerOptions: Boolean,
        val wirelessDebugging: Boolean,
        /** Whether the phantom-process limit blocks Steam; the child-process step clears it. */
        val childProcessBlocked: Boolean,
    ) {
        companion object {
            /**
             * Each call queries all three settings afresh; it runs once per poll and once per
             * launchSettings.
             */
            fun read(context: Context) = SettingsState(
                developerOptions = GlobalSettings.developerOptionsOn(context),
                wirelessDebugging = GlobalSettings.wirelessDebuggingOn(context),
                childProcessBlocked = PhantomProcessLimit.blocksSteam(
                    PhantomProcessLimit.read(context),
                ),
            )
        }
    }

    companion object {
        /**
         * Extra names shared by start, which writes them, and onCreate and onNewIntent, which read
         * them.
         */
        private const val EXTRA_DISPLAY = "settingsDisplay"
        private const val EXTRA_TOGGLE_ONLY = "toggleOnly"

        // Settings' intent extra that highlights a row on the opened page.
        private const val HIGHLIGHT_KEY = ":settings:fragment_args_key"

        /**
         * In pairing mode the stage is checked before the toggles, so progress and results win: a
         * Working stage yields WORKING even with wireless debugging off. With a stage matching
         * none of these, for example Idle, developer options on and wireless debugging on yield
         * PAIR; childProcessBlocked is not consulted in pairing mode.
         */
        private fun stepFor(
            settings: SettingsState,
            stage: WirelessAdbPairingService.Stage,
            toggleOnly: Boolean,
        ): Step {
            // Toggle-only flows ignore the pairing stage.
            if (toggleOnly) {
                return when {
                    // Without developer options nothing else can be toggled.
                    !settings.developerOptions -> Step.BUILD_NUMBER
                    // Checked only after developer options, so BUILD_NUMBER always comes first
                    // when both are missing.
                    settings.childProcessBlocked -> Step.CHILD_PROCESS
                    else -> Step.DONE
                }
            }
            return when {
                stage is WirelessAdbPairingService.Stage.Working -> Step.WORKING
                stage is WirelessAdbPairingService.Stage.Done -> Step.DONE
                stage is WirelessAdbPairingService.Stage.Failed -> Step.FAILED
                stage is WirelessAdbPairingService.Stage.CodeNeeded -> Step.CODE
                !settings.developerOptions -> Step.BUILD_NUMBER
                !settings.wirelessDebugging -> Step.WIRELESS_DEBUGGING
                else -> Step.PAIR
            }
        }

        /** Whether the guide may float in picture-in-picture. */
        fun canFloat(context: Context): Boolean {
            // Devices without the picture-in-picture feature cannot float the guide at all.
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                return false
            }
            // getSystemService returns null when the service is unavailable.
            val appOps = context.getSystemService(AppOpsManager::class.java)
                ?: return true // no AppOps service: assume allowed
            // API 29 and later use unsafeCheckOpNoThrow; older releases fall back to the
            // deprecated checkOpNoThrow with the same arguments.
            val mode = if (Build.VERSION.SDK_INT >= 29) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    context.packageName,
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    context.packageName,
                )
            }
            // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all report
            // false.
            return mode == AppOpsManager.MODE_ALLOWED
        }

        /**
         * Starts the guide. With [settingsDisplay] the settings pages open on
         * that display; without it the guide needs picture-in-picture.
         * [toggleOnly] limits the guide to the settings toggles and ignores
         * the pairing stage. Returns whether it started.
         */
        fun start(
            context: Context,
            settingsDisplay: Int?,
            toggleOnly: Boolean = false,
        ): Boolean {
            // Without a separate display the guide depends on floating, so it is not started when
            // canFloat says no.
            if (settingsDisplay == null && !canFloat(context)) return false
            context.startActivity(
                Intent(context, PairingGuideActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_TOGGLE_ONLY, toggleOnly)
                    .apply {
                        // The extra is left out when null, so the activity reads its -1 default
                        // and treats the display as unset.
                        if (settingsDisplay != null) {
                            putExtra(EXTRA_DISPLAY, settingsDisplay)
                        }
                    },
            )
            // Reports only that the start request was issued; any failure inside startActivity is
            // not caught here.
            return true
        }
    }
}
