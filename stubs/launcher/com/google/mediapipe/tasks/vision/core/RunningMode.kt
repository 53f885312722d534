// Stand-in for MediaPipe Tasks Vision (not served by any registry here): called members only.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
