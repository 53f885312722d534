/*
 * Shows a label naming the current touchscreen gesture near the top centre of the screen, or
 * nothing when the gesture is null. Each gesture value picks its own string resource.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchscreenGestures

@Composable
fun GestureFeedback(gesture: TouchscreenGestures.Gesture?) {
    // The box fills the screen so the label is placed against the whole area, and the Text's own
    // align(TopCenter) overrides the box's TopStart.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (gesture != null) {
            // Modifier order matters: the first padding leaves a 24dp gap above the coloured
            // background, and the second pads inside it, so the surface colour reaches 16dp beside
            // and 8dp above and below the text.
            Text(
                text = stringResource(
                    when (gesture) {
                        // The when is used as a value, so it must cover every Gesture constant,
                        // and a new constant needs its own branch and string here.
                        TouchscreenGestures.Gesture.TAP -> R.string.gesture_tap
                        TouchscreenGestures.Gesture.DRAG -> R.string.gesture_drag
                        TouchscreenGestures.Gesture.LONG_PRESS -> R.string.gesture_long_press
                        TouchscreenGestures.Gesture.DOUBLE_TAP -> R.string.gesture_double_tap
                        TouchscreenGestures.Gesture.TWO_FINGER_TAP -> R.string.gesture_two_tap
                        TouchscreenGestures.Gesture.TWO_FINGER_DRAG -> R.string.gesture_two_drag
                        TouchscreenGestures.Gesture.TWO_FINGER_HOLD -> R.string.gesture_two_hold
                        TouchscreenGestures.Gesture.PINCH -> R.string.gesture_pinch
                        TouchscreenGestures.Gesture.THREE_FINGER_TAP -> R.string.gesture_three_tap
                        TouchscreenGestures.Gesture.THREE_FINGER_DRAG -> R.string.gesture_three_drag
                        TouchscreenGestures.Gesture.THREE_FINGER_HOLD -> R.string.gesture_three_hold
                    },
                ),
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 24.dp)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
