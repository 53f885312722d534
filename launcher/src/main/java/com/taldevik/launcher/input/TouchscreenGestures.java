/*
 * Turns raw touchscreen MotionEvents into pointer moves, mouse button presses, key presses, wheel
 * steps and keyboard requests, all sent through an Output callback. handleGestureTouchscreenEvent
 * tracks which pointer ids belong to the current gesture and routes each event to single-, two- or
 * three-finger handlers. Those handlers classify taps, double taps, drags, long presses, holds,
 * pinches and pans, using the switches and actions in TouchGestureConfig. Timed work (long-press
 * and hold timers, queued tap clicks, short key releases) is posted to a main-looper Handler and
 * changes the same fields as onTouch. Key and button presses are reference counted so overlapping
 * gestures send one down and one up per code, and cancel() releases whatever is still held.
 */
package com.taldevik.launcher.input;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no locks: onTouch, cancel, configure and every posted runnable read and write the same
 * fields, and the runnables run on the main looper.
 */
public final class TouchscreenGestures {
    /**
     * Two-finger classification stays NONE until movement passes the gesture threshold, then locks
     * to PAN or ZOOM; it may switch once inside RECLASSIFY_WINDOW_MS.
     */
    private static final int TWO_FINGER_GESTURE_NONE = 0;
    private static final int TWO_FINGER_GESTURE_PAN = 1;
    private static final int TWO_FINGER_GESTURE_ZOOM = 2;
    /**
     * Three-finger gestures can only be classified as PAN; there is no three-finger zoom.
     */
    private static final int THREE_FINGER_GESTURE_NONE = 0;
    private static final int THREE_FINGER_GESTURE_PAN = 1;
    /**
     * After a two-finger mode locks, movement during the next 100 ms is re-measured and may flip
     * pinch to pan or pan to pinch once.
     */
    private static final long RECLASSIFY_WINDOW_MS = 100L;
    /**
     * Movement in the first 120 ms after the second finger lands (50 ms for the third) only moves
     * the baseline, so uneven finger arrival does not count toward classification.
     */
    private static final long TWO_FINGER_SETTLE_MS = 120L;
    private static final long THREE_FINGER_SETTLE_MS = 50L;
    /**
     * Travel in pixels from the touch-down point beyond which the long-press timer is cancelled
     * and a single-finger drag starts.
     */
    private static final float LONG_PRESS_MOVE_TOLERANCE = 50f;
    /**
     * Midpoint speed in pixels per millisecond; for example 6 px over 10 ms gives 0.6, which locks
     * a two-finger pan even when pinch and pan totals are close.
     */
    private static final float MIN_DRAG_VELOCITY = 0.3f;
    /**
     * Pinch counts as dominant only when its distance is more than 1.5 times the pan distance,
     * e.g. 31 px pinch against 20 px pan.
     */
    private static final float PINCH_RATIO_THRESHOLD = 1.5f;
    /**
     * Every 10 px of change in finger separation produces one zoom step.
     */
    private static final float PINCH_STEP_PX = 10f;
    /**
     * Milliseconds between a tap's press and its release, and the minimum gap between the last
     * input release and the next queued tap press.
     */
    private static final int CLICK_DELAYED_TIME = 30;
    /**
     * Bound to the main looper, so posted runnables never run at the same time as touch handling
     * on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receiver for every generated input; the two default methods do nothing unless implemented.
     */
    public interface Output {
        void showKeyboard();
        /**
         * Called only on the first press and the final release of a code, because press and
         * release reference-count.
         */
        void key(int keycode, boolean down);
        void button(int button, boolean down);
        void moveTo(float x, float y);
        default void prepareRelativePan() {}
        /**
         * relative is true for relative-mode click drags and middle-mouse panning, and false for
         * the left_click_drag and right_click_drag pan modes.
         */
        void moveBy(float dx, float dy, boolean relative);
        /**
         * Receives -1 when a pinch widens and +1 when it narrows, for the scroll_wheel pinch
         * action.
         */
        void wheel(int direction);
        /**
         * Called only when the debug overlay switch in the config is on.
         */
        default void gesture(Gesture gesture) {}
    }

    /**
     * Gesture kinds reported to Output.gesture through notifyGesture when a gesture is recognized.
     */
    public enum Gesture {
        TAP,
        DRAG,
        LONG_PRESS,
        DOUBLE_TAP,
        TWO_FINGER_TAP,
        TWO_FINGER_DRAG,
        TWO_FINGER_HOLD,
        PINCH,
        THREE_FINGER_TAP,
        THREE_FINGER_DRAG,
        THREE_FINGER_HOLD
    }

    /**
     * One queued tap click: the action name and the point to click, truncated to whole pixels.
     */
    private static final class TapClick {
        final String action;
        final int x;
        final int y;

        TapClick(String action, float x, float y) {
            this.action = action;
            this.x = (int) x;
            this.y = (int) y;
        }
    }

    /**
     * FIFO of tap clicks; only the head is in flight, and the next starts after the head's
     * release.
     */
    private final ArrayDeque<TapClick> pendingTapClicks = new ArrayDeque<>();
    /**
     * Maps each key code to the number of outstanding presses; insertion order lets cancel release
     * keys in the order they went down.
     */
    private final Map<Integer, Integer> keysDown = new LinkedHashMap<>();
    /**
     * Same counting as keysDown, for mouse button codes.
     */
    private final Map<Integer, Integer> buttonsDown = new LinkedHashMap<>();
    private final Output output;
    /**
     * Distance limit for double-tap matching and for the stricter hold-cancel check; never below 1
     * px.
     */
    private final float doubleTapSlop;
    /**
     * Replaced by configure; read on every event and timer callback, so a change takes effect at
     * once.
     */
    private TouchGestureConfig gestureConfig = new TouchGestureConfig();
    /**
     * Uptime of the last qualifying tap release; 0 means the next touch cannot be a double tap.
     */
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
    /**
     * Position of the first tap of a double tap; the double-tap clicks are sent here, not where
     * the second tap lands.
     */
    private float doubleTapAnchorX;
    private float doubleTapAnchorY;
    /**
     * Uptime of the last final release of any key or button, used to space out queued tap presses.
     */
    private long lastInputReleaseTime;
    /**
     * pendingTapPress waits to press the head tap click and delayedPress waits to release it; at
     * most one of them is non-null at a time.
     */
    private Runnable pendingTapPress;
    private Runnable delayedPress;
    /**
     * Action pressed by the in-flight tap, kept so a flush can release it immediately.
     */
    private String delayedPressAction;
    private Runnable longPressRunnable;
    private Runnable threeFingerHoldRunnable;
    private Runnable twoFingerHoldRunnable;
    /**
     * Release posted 30 ms after a hold whose mouse behavior is click; flushed before any new
     * press sequence.
     */
    private Runnable pendingHoldClickRelease;
    private String pendingHoldClickReleaseAction;
    private float touchDownRawX;
    private float touchDownRawY;
    private boolean longPressActionHeld;
    private boolean longPressTriggered;
    private boolean secondTapCandidate;
    private boolean isDragging;
    private boolean dragButtonPressed;
    /**
     * Set once the finger has gone past the tap tolerance or a multi-finger gesture ended; blocks
     * the tap on lift.
     */
    private boolean movedBeyondTapThreshold;
    private long singleFingerDownTime;
    private float singleFingerLastRawX;
    private float singleFingerLastRawY;
    /**
     * Set when a two- or three-finger gesture ends by a lift; blocks further multi-finger handling
     * until the next first-finger down.
     */
    private boolean multiFingerGestureUsed;
    private boolean twoFingerDragging;
    private boolean twoFingerTapPossible;
    private boolean twoFingerTapFired;
    private boolean twoFingerMiddleButtonDown;
    private int twoFingerGestureMode = TWO_FINGER_GESTURE_NONE;
    private long twoFingerDownTime;
    private long twoFingerLockTime;
    private long twoFingerLastMoveTime;
    /**
     * Distances summed since two fingers landed, used to decide between pinch and pan.
     */
    private float accumulatedPinchDelta;
    private float accumulatedPanDelta;
    /**
     * Distances summed inside the reclassify window only.
     */
    private float reclassifyPinchDelta;
    private float reclassifyPanDelta;
    /**
     * Finger positions from the previous two-finger move; their midpoint gives the pan delta and
     * the tap point.
     */
    private float twoFingerLastX0;
    private float twoFingerLastY0;
    private float twoFingerLastX1;
    private float twoFingerLastY1;
    /**
     * Finger separation at the previous two-finger move, updated on every processed move so each
     * pinch delta covers one event.
     */
    private float pinchLastDistance;
    private boolean threeFingerTapPossible;
    private boolean threeFingerDragging;
    private boolean threeFingerTapFired;
    private int threeFingerGestureMode = THREE_FINGER_GESTURE_NONE;
    private long threeFingerDownTime;
    private boolean threeFingerHoldTriggered;
    private boolean threeFingerHoldActionHeld;
    private boolean twoFingerHoldActionHeld;
    private boolean twoFingerHoldTriggered;
    private float threeFingerLastMidX;
    private float threeFingerLastMidY;
    private float accumulatedThreeFingerDelta;
    /**
     * Accumulated centroid jumps from finger swaps, added to the absolute three-finger drag point
     * so the cursor does not jump.
     */
    private float threeFingerDragOffsetX;
    private float threeFingerDragOffsetY;
    /**
     * Number of valid origin entries; 0 when origins could not be recorded, which disables the
     * origin-based movement checks.
     */
    private int multiFingerStartCount;
    /**
     * Owned pointer ids in arrival order; the first two or three define the multi-finger gesture.
     */
    private final ArrayList<Integer> gestureOwnedPointerIds = new ArrayList<>();
    private int gestureFingerCount;
    /**
     * Start positions of the first two or three gesture fingers, indexed like
     * gestureOwnedPointerIds at recording time.
     */
    private final int[] multiFingerStartIds = new int[3];
    private final float[] multiFingerStartX = new float[3];
    private final float[] multiFingerStartY = new float[3];
    /**
     * Track whether drag code has pressed each button, so a drag presses it once however many
     * moves follow.
     */
    private boolean leftClickDragButtonDown;
    private boolean rightClickDragButtonDown;
    /**
     * Which pan keys are currently down; the matching code fields keep the exact key pressed so
     * releasePanKeys can lift it without knowing the pan mode.
     */
    private boolean panKeyUp;
    private boolean panKeyDown;
    private boolean panKeyLeft;
    private boolean panKeyRight;
    private Integer panUpKey;
    private Integer panDownKey;
    private Integer panLeftKey;
    private Integer panRightKey;
    /**
     * Sub-threshold movement carried between events for key panning and pinch stepping.
     */
    private float keyPanRemainderX;
    private float keyPanRemainderY;
    private float pinchZoomRemainder;

    public TouchscreenGestures(float doubleTapSlop, Output output) {
        this.output = output;
        this.doubleTapSlop = Math.max(1f, doubleTapSlop);
    }

    /**
     * Cancels first so inputs held under the old config are released with the old action names.
     */
    public void configure(TouchGestureConfig gestureConfig) {
        cancel();
        this.gestureConfig = gestureConfig;
    }

    /**
     * Consumes every event by returning true.
     */
    public boolean onTouch(MotionEvent event) {
        return handleGestureTouchscreenEvent(event);
    }

    /**
     * Gesture-held inputs are released through the normal paths first; then every posted callback,
     * including pending zoom-key releases, is dropped and any code still counted is forced up.
     */
    public void cancel() {
        handleTsCancel();
        handler.removeCallbacksAndMessages(null);
        for (int keycode : keysDown.keySet()) {
            output.key(keycode, false);
        }
        for (int button : buttonsDown.keySet()) {
            output.button(button, false);
        }
        keysDown.clear();
        buttonsDown.clear();
        // Clearing the last tap time keeps the next touch from being read as a second tap.
        lastTapTime = 0;
    }

    private void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    private void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    private void notifyGesture(Gesture gesture) {
        if (gestureConfig.getShowGestureDebugOverlay()) {
            output.gesture(gesture);
        }
    }

    private void pressKey(int keycode) {
        press(keysDown, keycode, true);
    }

    private void releaseKey(int keycode) {
        release(keysDown, keycode, true);
    }

    private void pressButton(MouseButton button) {
        press(buttonsDown, button.code, false);
    }

    private void releaseButton(MouseButton button) {
        release(buttonsDown, button.code, false);
    }

    // Reference-counted press: only the first press is sent to the output.
    private void press(Map<Integer, Integer> counts, int code, boolean isKey) {
        int count = counts.getOrDefault(code, 0);
        counts.put(code, count + 1);
        if (count == 0) {
            if (isKey) {
                output.key(code, true);
            } else {
                output.button(code, true);
            }
        }
    }

    /**
     * Releasing a code with no count does nothing; a count above 1 only decrements. The final
     * release sends the up event and records the release time that spaces queued tap presses.
     */
    private void release(Map<Integer, Integer> counts, int code, boolean isKey) {
        int count = counts.getOrDefault(code, 0);
        if (count == 0) {
            return;
        }
        if (count > 1) {
            counts.put(code, count - 1);
        } else {
            counts.remove(code);
            if (isKey) {
                output.key(code, false);
            } else {
                output.button(code, false);
            }
            lastInputReleaseTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Keeps gestureFingerCount equal to the owned id list size and picks the handler by the count
     * before and after each pointer change.
     */
    private boolean handleGestureTouchscreenEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                // Ends any earlier gesture but keeps queued tap clicks, so the first tap of a
                // double tap still clicks.
                handleTsCancel(true);
                gestureOwnedPointerIds.clear();
                gestureOwnedPointerIds.add(pointerId);
                gestureFingerCount = 1;
                handleTsDown(event, actionIndex);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pointer id already owned is not counted again.
                if (!gestureOwnedPointerIds.contains(pointerId)) {
                    gestureOwnedPointerIds.add(pointerId);
                    gestureFingerCount++;
                }
                // A count of 1 here means every earlier owned finger lifted while other pointers
                // stayed down, so the new finger starts a fresh single-finger touch.
                if (gestureFingerCount == 1) {
                    handleTsDown(event, actionIndex);
                } else if (gestureFingerCount == 2) {
                    handleTsPointerDown(event);
                } else if (gestureFingerCount == 3) {
                    handleTsThreeFingerDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Four or more fingers are handled as three; only the first three owned ids are
                // read.
                if (gestureFingerCount >= 3) {
                    handleTsThreeFingerMove(event);
                } else if (gestureFingerCount >= 2) {
                    handleTsTwoFingerMove(event);
                } else if (gestureFingerCount == 1 && !gestureOwnedPointerIds.isEmpty()) {
                    // Looks the owned finger up by id because its index in the event can differ
                    // from the first.
                    int gestureActionIndex = event.findPointerIndex(gestureOwnedPointerIds.get(0));
                    if (gestureActionIndex >= 0) {
                        handleTsMove(event, gestureActionIndex);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (gestureOwnedPointerIds.contains(pointerId)) {
                    int previousGestureFingerCount = gestureFingerCount;
                    // Index taken before removal: it tells whether one of the three
                    // gesture-defining fingers left.
                    int removedGestureIndex = gestureOwnedPointerIds.indexOf(pointerId);
                    gestureOwnedPointerIds.remove(Integer.valueOf(pointerId));
                    gestureFingerCount = Math.max(0, gestureFingerCount - 1);
                    if (previousGestureFingerCount == 3 && gestureFingerCount == 2) {
                        handleTsThreeFingerUp(event);
                    } else if (previousGestureFingerCount == 2 && gestureFingerCount == 1) {
                        handleTsPointerUp(event);
                    } else if (previousGestureFingerCount >= 4) {
                        if (removedGestureIndex < 3) {
                            rebaseThreeFingerMovement(event);
                        }
                    } else if (previousGestureFingerCount >= 1 && gestureFingerCount == 0) {
                        handleTsUp(event, actionIndex);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // The final pointer's lift first ends any two- or three-finger state, then runs
                // single-finger lift logic, which returns early for fired multi-finger taps.
                if (gestureOwnedPointerIds.contains(pointerId)) {
                    int previousGestureFingerCount = gestureFingerCount;
                    gestureOwnedPointerIds.remove(Integer.valueOf(pointerId));
                    gestureFingerCount = Math.max(0, gestureFingerCount - 1);
                    if (previousGestureFingerCount >= 3) {
                        handleTsThreeFingerUp(event);
                    } else if (previousGestureFingerCount == 2) {
                        handleTsPointerUp(event);
                    }
                    handleTsUp(event, actionIndex);
                }
                // Ownership resets even if the lifting pointer was not owned.
                gestureOwnedPointerIds.clear();
                gestureFingerCount = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cleared here as well because cancel resets the count through handleTsCancel only
                // after the clearing.
                gestureOwnedPointerIds.clear();
                gestureFingerCount = 0;
                cancel();
                break;
        }
        return true;
    }

    private void handleTsDown(MotionEvent event, int actionIndex) {
        // Any click still waiting for its release from a hold is released before new presses can
        // happen.
        flushPendingHoldClickRelease();
        int startX = (int) event.getX(actionIndex);
        int startY = (int) event.getY(actionIndex);
        longPressActionHeld = false;
        longPressTriggered = false;
        secondTapCandidate = false;
        isDragging = false;
        dragButtonPressed = false;
        movedBeyondTapThreshold = false;
        multiFingerGestureUsed = false;
        twoFingerDragging = false;
        twoFingerTapPossible = false;
        twoFingerTapFired = false;
        twoFingerMiddleButtonDown = false;
        twoFingerGestureMode = TWO_FINGER_GESTURE_NONE;
        threeFingerTapPossible = false;
        threeFingerDragging = false;
        threeFingerTapFired = false;
        threeFingerGestureMode = THREE_FINGER_GESTURE_NONE;
        threeFingerHoldTriggered = false;
        accumulatedThreeFingerDelta = 0f;
        // The float touch-down point is kept apart from the truncated start point for travel and
        // drag math.
        touchDownRawX = event.getX(actionIndex);
        touchDownRawY = event.getY(actionIndex);
        singleFingerDownTime = SystemClock.uptimeMillis();
        singleFingerLastRawX = touchDownRawX;
        singleFingerLastRawY = touchDownRawY;

        // Zeroing lastTapTime keeps a third quick tap from pairing with the second.
        if (isDoubleTap(event, actionIndex)) {
            secondTapCandidate = true;
            doubleTapAnchorX = lastTapX;
            doubleTapAnchorY = lastTapY;
            lastTapTime = 0;
        }

        // The cursor jumps to the finger only when no tap click is being pressed or released and
        // this is not a second tap, so a tap in flight lands where it was queued.
        if (!secondTapCandidate && delayedPress == null && pendingTapPress == null) {
            moveCursorTo(startX, startY);
        }

        if (gestureConfig.getLongPressEnabled()) {
            // If the finger is still down, unmoved and alone when the delay ends, the cursor
            // returns to the touch-down point and the long-press action is pressed;
            // longPressActionHeld records whether a release is owed on lift.
            longPressRunnable = () -> {
                secondTapCandidate = false;
                lastTapTime = 0;
                longPressTriggered = true;
                moveCursorTo((int) touchDownRawX, (int) touchDownRawY);
                longPressActionHeld = injectHoldAction(
                        gestureConfig.getLongPressAction(),
                        gestureConfig.getLongPressMouseBehavior());
                notifyGesture(Gesture.LONG_PRESS);
            };
            postDelayed(longPressRunnable, gestureConfig.getLongPressDelay());
        }
    }

    private void handleTsPointerDown(MotionEvent event) {
        // Once a multi-finger gesture has ended in this touch, adding fingers does nothing.
        if (multiFingerGestureUsed) {
            return;
        }

        // A second finger ends the single-finger state: no double tap, the in-flight tap is
        // released now, a triggered long press lets go and any drag stops.
        secondTapCandidate = false;
        flushPendingTapRelease();
        lastTapTime = 0;
        flushPendingHoldClickRelease();
        if (longPressTriggered) {
            longPressActionHeld = releaseHoldAction(
                    longPressActionHeld,
                    gestureConfig.getLongPressAction());
            longPressTriggered = false;
        }
        cancelLongPressTimer();
        cancelDrag();

        // Guard against reaching here with fewer than two owned ids.
        if (gestureFingerCount == 2 && gestureOwnedPointerIds.size() >= 2) {
            twoFingerTapPossible = true;
            twoFingerDragging = false;
            twoFingerGestureMode = TWO_FINGER_GESTURE_NONE;
            twoFingerHoldActionHeld = false;
            twoFingerHoldTriggered = false;
            accumulatedPinchDelta = 0f;
            accumulatedPanDelta = 0f;
            // Clears pan and zoom remainders so movement from an earlier gesture does not carry
            // over.
            resetSmallMovement();
            twoFingerDownTime = SystemClock.uptimeMillis();
            twoFingerLastMoveTime = twoFingerDownTime;
            twoFingerLockTime = 0;
            reclassifyPinchDelta = 0f;
            reclassifyPanDelta = 0f;
            int indexA = event.findPointerIndex(gestureOwnedPointerIds.get(0));
            int indexB = event.findPointerIndex(gestureOwnedPointerIds.get(1));
            if (indexA >= 0 && indexB >= 0) {
                twoFingerLastX0 = event.getX(indexA);
                twoFingerLastY0 = event.getY(indexA);
                twoFingerLastX1 = event.getX(indexB);
                twoFingerLastY1 = event.getY(indexB);
                // Starting separation for pinch deltas; origins feed the tap and hold movement
                // checks.
                pinchLastDistance = (float) Math.hypot(
                        event.getX(indexA) - event.getX(indexB),
                        event.getY(indexA) - event.getY(indexB));
                recordMultiFingerOrigins(event, 2);
            }
            if (gestureConfig.getTwoFingerHoldEnabled()) {
                // If the fingers stay nearly still for the hold delay, the hold action is pressed
                // and a two-finger tap is ruled out.
                twoFingerHoldRunnable = () -> {
                    twoFingerHoldTriggered = true;
                    twoFingerTapPossible = false;
                    twoFingerHoldActionHeld = injectHoldAction(
                            gestureConfig.getTwoFingerHoldAction(),
                            gestureConfig.getTwoFingerHoldMouseBehavior());
                    notifyGesture(Gesture.TWO_FINGER_HOLD);
                };
                postDelayed(twoFingerHoldRunnable, gestureConfig.getTwoFingerHoldDelay());
            }
        }
    }

    private void handleTsMove(MotionEvent event, int actionIndex) {
        // Single-finger moves are ignored once a multi-finger gesture has ended in this touch, so
        // the remaining finger cannot move the cursor.
        if (multiFingerGestureUsed) {
            return;
        }

        int x = (int) event.getX(actionIndex);
        int y = (int) event.getY(actionIndex);

        // After a long press fires, the finger's movement is ignored until lift.
        if (longPressTriggered) {
            return;
        }

        // Uses the farthest point in the batched history, so a fast excursion and return still
        // counts as movement.
        float rawDeltaX = maxFingerTravel(event, actionIndex, touchDownRawX, touchDownRawY);
        // Example with a 20 px slop: a second tap that drifts 21 px from its own down point, or 20
        // px from the first tap, stops being a double-tap candidate.
        if (secondTapCandidate && (rawDeltaX > doubleTapSlop
                || maxFingerTravel(event, actionIndex, doubleTapAnchorX, doubleTapAnchorY) >= doubleTapSlop)) {
            secondTapCandidate = false;
        }

        // isDragging keeps this branch active after the drag starts, even if the finger returns
        // within 50 px of where it started.
        if (isDragging || rawDeltaX > LONG_PRESS_MOVE_TOLERANCE) {
            cancelLongPressTimer();
            movedBeyondTapThreshold = true;
            // If drag is disabled, the flag is still set and execution falls through to plain
            // cursor following, so the lift produces no tap.
            if (!isDragging && gestureConfig.getDragEnabled()) {
                // A tap still in flight is released so its button cannot merge with the drag
                // press.
                flushPendingTapRelease();
                String dragAction = gestureConfig.getDragAction();
                isDragging = true;
                dragButtonPressed = true;
                singleFingerLastRawX = event.getX(actionIndex);
                singleFingerLastRawY = event.getY(actionIndex);
                // Click drags first put the cursor at the touch-down point so the press lands
                // where the finger started; the absolute variant then moves straight to the
                // current finger position.
                if (isClickDragAction(dragAction)) {
                    moveCursorTo((int) touchDownRawX, (int) touchDownRawY);
                    if (useRelativeMouseDragMovement()) {
                        pressClickDragAction(dragAction);
                    } else {
                        performClickDragAt(event.getX(actionIndex), event.getY(actionIndex), dragAction);
                    }
                } else {
                    // A zero delta only starts pan state, e.g. pressing the middle button for
                    // middle-mouse pan; key panning does nothing until movement accumulates.
                    performPanAction(0f, 0f, dragAction);
                }
                notifyGesture(Gesture.DRAG);
                return;
            } else if (isDragging) {
                String dragAction = gestureConfig.getDragAction();
                // Absolute click drags follow the finger directly; every other mode gets the
                // change since the previous move.
                if (isClickDragAction(dragAction) && !useRelativeMouseDragMovement()) {
                    moveCursorTo(x, y);
                } else {
                    float rawCurrentX = event.getX(actionIndex);
                    float rawCurrentY = event.getY(actionIndex);
                    float deltaX = rawCurrentX - singleFingerLastRawX;
                    float deltaY = rawCurrentY - singleFingerLastRawY;
                    singleFingerLastRawX = rawCurrentX;
                    singleFingerLastRawY = rawCurrentY;
                    if (isClickDragAction(dragAction)) {
                        performClickDragWithRelativeMovement(deltaX, deltaY, dragAction);
                    } else {
                        performPanAction(deltaX, deltaY, dragAction);
                    }
                }
                return;
            }
        }

        // Reached while movement stays under the tolerance, or when drag is disabled, so the
        // cursor simply tracks the finger.
        moveCursorTo(x, y);
    }

    private void handleTsTwoFingerMove(MotionEvent event) {
        if (multiFingerGestureUsed) {
            return;
        }

        // A fired hold freezes two-finger movement until the fingers lift.
        if (twoFingerHoldTriggered) {
            return;
        }

        if (gestureFingerCount < 2 || gestureOwnedPointerIds.size() < 2) {
            return;
        }
        int indexA = event.findPointerIndex(gestureOwnedPointerIds.get(0));
        int indexB = event.findPointerIndex(gestureOwnedPointerIds.get(1));
        if (indexA < 0 || indexB < 0) {
            return;
        }

        // Movement beyond the gesture threshold rules out the tap and the hold; the second check
        // uses the smaller double-tap slop and per-finger travel only, so a hold needs stiller
        // fingers than a tap.
        if (multiFingerMovementExceeded(event)) {
            twoFingerTapPossible = false;
            cancelTwoFingerHoldTimer();
        }
        if (multiFingerMovementExceeded(event, true)) {
            cancelTwoFingerHoldTimer();
        }

        float x0 = event.getX(indexA);
        float y0 = event.getY(indexA);
        float x1 = event.getX(indexB);
        float y1 = event.getY(indexB);
        // pinchDelta is unsigned for classification; the signed change is taken later for zoom
        // direction.
        float currentDistance = (float) Math.hypot(x0 - x1, y0 - y1);
        float pinchDelta = Math.abs(currentDistance - pinchLastDistance);

        float midX = (x0 + x1) / 2f;
        float midY = (y0 + y1) / 2f;
        float previousMidX = (twoFingerLastX0 + twoFingerLastX1) / 2f;
        float previousMidY = (twoFingerLastY0 + twoFingerLastY1) / 2f;
        float panDeltaX = midX - previousMidX;
        float panDeltaY = midY - previousMidY;
        float panDelta = (float) Math.hypot(panDeltaX, panDeltaY);
        long currentTime = SystemClock.uptimeMillis();
        // During the settle period only the baselines move, so early jitter adds nothing to the
        // accumulators.
        if (currentTime - twoFingerDownTime < TWO_FINGER_SETTLE_MS) {
            twoFingerLastX0 = x0;
            twoFingerLastY0 = y0;
            twoFingerLastX1 = x1;
            twoFingerLastY1 = y1;
            pinchLastDistance = currentDistance;
            return;
        }

        long elapsedTime = currentTime - twoFingerLastMoveTime;
        twoFingerLastMoveTime = currentTime;
        // Speed in pixels per millisecond; two moves with the same timestamp give 0.
        float movementVelocity = elapsedTime > 0 ? panDelta / elapsedTime : 0f;

        if (twoFingerGestureMode == TWO_FINGER_GESTURE_NONE) {
            accumulatedPinchDelta += pinchDelta;
            accumulatedPanDelta += panDelta;

            // Example with a threshold of 30: pinch 40 and pan 10 give 50, and 40 > 15 locks zoom;
            // pinch 12 and pan 25 locks pan through the third test if slower than the velocity
            // limit. If both pinch and drag are disabled the mode stays NONE, though tap and hold
            // are already ruled out.
            if (accumulatedPinchDelta + accumulatedPanDelta > gestureConfig.getGestureThreshold()) {
                twoFingerTapPossible = false;
                cancelTwoFingerHoldTimer();
                if (accumulatedPinchDelta > accumulatedPanDelta * PINCH_RATIO_THRESHOLD && gestureConfig.getPinchEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_ZOOM;
                    twoFingerLockTime = currentTime;
                    notifyGesture(Gesture.PINCH);
                } else if (movementVelocity >= MIN_DRAG_VELOCITY && gestureConfig.getTwoFingerDragEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_PAN;
                    twoFingerLockTime = currentTime;
                    notifyGesture(Gesture.TWO_FINGER_DRAG);
                } else if (accumulatedPanDelta >= accumulatedPinchDelta && gestureConfig.getTwoFingerDragEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_PAN;
                    twoFingerLockTime = currentTime;
                    notifyGesture(Gesture.TWO_FINGER_DRAG);
                } else if (gestureConfig.getPinchEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_ZOOM;
                    twoFingerLockTime = currentTime;
                    notifyGesture(Gesture.PINCH);
                } else if (gestureConfig.getTwoFingerDragEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_PAN;
                    twoFingerLockTime = currentTime;
                    notifyGesture(Gesture.TWO_FINGER_DRAG);
                }
            }
        }

        // Shortly after locking a mode, allow one switch between pinch and pan.
        if (twoFingerGestureMode != TWO_FINGER_GESTURE_NONE
                && twoFingerLockTime > 0
                && currentTime - twoFingerLockTime < RECLASSIFY_WINDOW_MS) {
            // The window closes after the first judgement over 20 px, whether or not the mode
            // flips; a flip to zoom releases pan keys and drag buttons.
            reclassifyPinchDelta += pinchDelta;
            reclassifyPanDelta += panDelta;
            if (reclassifyPinchDelta + reclassifyPanDelta > 20f) {
                boolean pinchDominates = reclassifyPinchDelta > reclassifyPanDelta * PINCH_RATIO_THRESHOLD;
                if (pinchDominates
                        && twoFingerGestureMode == TWO_FINGER_GESTURE_PAN
                        && gestureConfig.getPinchEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_ZOOM;
                    releaseDragInput();
                    resetSmallMovement();
                    notifyGesture(Gesture.PINCH);
                } else if (!pinchDominates
                        && twoFingerGestureMode == TWO_FINGER_GESTURE_ZOOM
                        && gestureConfig.getTwoFingerDragEnabled()) {
                    twoFingerGestureMode = TWO_FINGER_GESTURE_PAN;
                    resetSmallMovement();
                    notifyGesture(Gesture.TWO_FINGER_DRAG);
                }
                twoFingerLockTime = 0;
                reclassifyPinchDelta = 0f;
                reclassifyPanDelta = 0f;
            }
        }

        if (twoFingerGestureMode == TWO_FINGER_GESTURE_ZOOM) {
            // Example: a remainder of 8 plus a 5 px spread gives 13, one zoom-in step, leaving 3.
            // Only one step is sent per event, so a 25 px change sends one step and keeps 5.
            float signedPinchDelta = currentDistance - pinchLastDistance;
            pinchZoomRemainder = accumulateSignedMovement(pinchZoomRemainder, signedPinchDelta);
            if (Math.abs(pinchZoomRemainder) >= PINCH_STEP_PX) {
                performZoomAction(pinchZoomRemainder > 0f);
                pinchZoomRemainder %= PINCH_STEP_PX;
            }
        }
        // Updated in every mode so the next pinch delta covers a single event.
        pinchLastDistance = currentDistance;

        if (twoFingerGestureMode == TWO_FINGER_GESTURE_PAN) {
            String twoFingerDragAction = gestureConfig.getTwoFingerDragAction();
            // Relative click drags send midpoint deltas; the absolute variant first puts the
            // cursor at the average of the finger start points, presses there, then follows the
            // current midpoint.
            if (isClickDragAction(twoFingerDragAction)) {
                if (useRelativeMouseDragMovement()) {
                    twoFingerDragging = true;
                    performClickDragWithRelativeMovement(panDeltaX, panDeltaY, twoFingerDragAction);
                } else {
                    if (!twoFingerDragging) {
                        moveCursorToMultiFingerOrigin();
                    }
                    twoFingerDragging = true;
                    performClickDragAt(midX, midY, twoFingerDragAction);
                }
            } else {
                // Only real movement marks dragging, so a pan mode locked without motion still
                // lets the lift count as a tap if tap remains possible.
                boolean hasRealMovement = panDeltaX != 0f || panDeltaY != 0f;
                if (hasRealMovement) {
                    twoFingerDragging = true;
                    performPanAction(panDeltaX, panDeltaY, twoFingerDragAction);
                }
            }
        }

        twoFingerLastX0 = x0;
        twoFingerLastY0 = y0;
        twoFingerLastX1 = x1;
        twoFingerLastY1 = y1;
    }

    /**
     * Runs when two fingers become one: ends the hold or fires the tap at the last midpoint, then
     * marks the touch so the remaining finger neither moves the cursor nor taps on lift.
     */
    private void handleTsPointerUp(MotionEvent event) {
        cancelTwoFingerHoldTimer();
        if (multiFingerMovementExceeded(event)) {
            twoFingerTapPossible = false;
        }
        if (twoFingerHoldTriggered) {
            twoFingerHoldActionHeld = releaseHoldAction(
                    twoFingerHoldActionHeld,
                    gestureConfig.getTwoFingerHoldAction());
            twoFingerHoldTriggered = false;
        } else if (twoFingerTapPossible
                && !twoFingerDragging
                && gestureConfig.getTwoFingerTapEnabled()) {
            float tapX = (twoFingerLastX0 + twoFingerLastX1) / 2f;
            float tapY = (twoFingerLastY0 + twoFingerLastY1) / 2f;
            queueTapClick(gestureConfig.getTwoFingerTapAction(), tapX, tapY);
            notifyGesture(Gesture.TWO_FINGER_TAP);
            // Tells handleTsUp to skip its single-tap logic when the last finger lifts.
            twoFingerTapFired = true;
        }
        releaseDragInput();
        twoFingerDragging = false;
        twoFingerTapPossible = false;
        multiFingerStartCount = 0;
        resetSmallMovement();
        twoFingerGestureMode = TWO_FINGER_GESTURE_NONE;
        accumulatedPinchDelta = 0f;
        accumulatedPanDelta = 0f;
        reclassifyPinchDelta = 0f;
        reclassifyPanDelta = 0f;
        twoFingerLockTime = 0;
        movedBeyondTapThreshold = true;
        multiFingerGestureUsed = true;
    }

    /**
     * Decides in priority order: long press release, drag end, double tap, an already fired
     * multi-finger tap, then a single tap.
     */
    private void handleTsUp(MotionEvent event, int actionIndex) {
        cancelLongPressTimer();
        if (longPressTriggered) {
            longPressActionHeld = releaseHoldAction(
                    longPressActionHeld,
                    gestureConfig.getLongPressAction());
            longPressTriggered = false;
            return;
        } else {
            float x = event.getX(actionIndex);
            float y = event.getY(actionIndex);
            if (isDragging && dragButtonPressed) {
                releaseDragInput();
                dragButtonPressed = false;
                isDragging = false;
                lastTapTime = 0;
                return;
            } else if (secondTapCandidate) {
                secondTapCandidate = false;
                // A second tap must end within the long-press delay, or the system long-press
                // timeout when long press is off, and within the slop of the first tap.
                long doubleTapEndDelay = gestureConfig.getLongPressEnabled()
                        ? gestureConfig.getLongPressDelay()
                        : ViewConfiguration.getLongPressTimeout();
                long doubleTapDuration = SystemClock.uptimeMillis() - singleFingerDownTime;
                double secondTapDistance = Math.hypot(x - doubleTapAnchorX, y - doubleTapAnchorY);
                if (doubleTapDuration < doubleTapEndDelay && secondTapDistance < doubleTapSlop) {
                    // When the single tap is already a left click, the first tap queued one click,
                    // so only one more is added; otherwise two are queued here.
                    boolean mappedDoubleTap = gestureConfig.getTapEnabled() && "left_click".equals(gestureConfig.getTapAction());
                    int clickCount = mappedDoubleTap ? 1 : 2;
                    for (int i = 0; i < clickCount; i++) {
                        queueTapClick("left_click", doubleTapAnchorX, doubleTapAnchorY);
                    }
                    notifyGesture(Gesture.DOUBLE_TAP);
                    lastTapTime = 0;
                    return;
                }
            }
            if (twoFingerTapFired) {
                twoFingerTapFired = false;
                return;
            }
            if (threeFingerTapFired) {
                threeFingerTapFired = false;
                return;
            }
            if (gestureConfig.getTapEnabled() && !movedBeyondTapThreshold) {
                queueTapClick(gestureConfig.getTapAction(), x, y);
                notifyGesture(Gesture.TAP);
            }
            // Recorded even with single tap disabled, so double tap can still work on its own.
            if (!movedBeyondTapThreshold
                    && (gestureConfig.getTapEnabled() || gestureConfig.getDoubleTapEnabled())) {
                lastTapTime = SystemClock.uptimeMillis();
                lastTapX = x;
                lastTapY = y;
            }
            // Reset so the next single-finger touch starts with the tap allowed.
            movedBeyondTapThreshold = false;
            return;
        }
    }

    private void handleTsCancel() {
        handleTsCancel(false);
    }

    /**
     * keepPendingTaps is true only on a new first finger, letting a queued tap click finish; every
     * other path releases it immediately.
     */
    private void handleTsCancel(boolean keepPendingTaps) {
        cancelLongPressTimer();
        cancelTwoFingerHoldTimer();
        cancelThreeFingerHoldTimer();
        flushPendingHoldClickRelease();
        if (!keepPendingTaps) {
            flushPendingTapRelease();
        }
        if (dragButtonPressed) {
            releaseDragInput();
            dragButtonPressed = false;
        }
        if (longPressTriggered) {
            longPressActionHeld = releaseHoldAction(
                    longPressActionHeld,
                    gestureConfig.getLongPressAction());
            longPressTriggered = false;
        }
        if (twoFingerHoldTriggered) {
            twoFingerHoldActionHeld = releaseHoldAction(
                    twoFingerHoldActionHeld,
                    gestureConfig.getTwoFingerHoldAction());
            twoFingerHoldTriggered = false;
        }
        if (threeFingerHoldTriggered) {
            threeFingerHoldActionHeld = releaseHoldAction(
                    threeFingerHoldActionHeld,
                    gestureConfig.getThreeFingerHoldAction());
            threeFingerHoldTriggered = false;
        }
        // Called even after dragButtonPressed handling to cover pan keys and buttons pressed by
        // multi-finger drags.
        releaseDragInput();
        isDragging = false;
        twoFingerDragging = false;
        twoFingerGestureMode = TWO_FINGER_GESTURE_NONE;
        threeFingerDragging = false;
        threeFingerTapPossible = false;
        threeFingerTapFired = false;
        threeFingerGestureMode = THREE_FINGER_GESTURE_NONE;
        longPressTriggered = false;
        threeFingerHoldActionHeld = false;
        twoFingerHoldActionHeld = false;
        longPressActionHeld = false;
        multiFingerGestureUsed = false;
        movedBeyondTapThreshold = false;
        secondTapCandidate = false;
        gestureOwnedPointerIds.clear();
        gestureFingerCount = 0;
        multiFingerStartCount = 0;
        resetSmallMovement();
    }

    private void handleTsThreeFingerDown(MotionEvent event) {
        // Multi-finger handling stays off once a multi-finger gesture has ended in this touch.
        if (multiFingerGestureUsed) {
            return;
        }

        flushPendingHoldClickRelease();
        cancelLongPressTimer();
        cancelDrag();
        cancelTwoFingerHoldTimer();
        // Any running two-finger hold is released because three fingers now define the gesture.
        if (twoFingerHoldTriggered) {
            twoFingerHoldActionHeld = releaseHoldAction(
                    twoFingerHoldActionHeld,
                    gestureConfig.getTwoFingerHoldAction());
            twoFingerHoldTriggered = false;
        }
        releaseDragInput();
        resetSmallMovement();
        twoFingerDragging = false;
        twoFingerTapPossible = false;
        twoFingerGestureMode = TWO_FINGER_GESTURE_NONE;
        threeFingerTapPossible = true;
        threeFingerDragging = false;
        threeFingerHoldActionHeld = false;
        threeFingerHoldTriggered = false;
        threeFingerGestureMode = THREE_FINGER_GESTURE_NONE;
        accumulatedThreeFingerDelta = 0f;
        threeFingerDragOffsetX = 0f;
        threeFingerDragOffsetY = 0f;
        threeFingerDownTime = SystemClock.uptimeMillis();

        // The starting centroid of the first three fingers is the baseline for three-finger
        // deltas.
        if (gestureOwnedPointerIds.size() >= 3) {
            float centroidX = 0f;
            float centroidY = 0f;
            int validPointerCount = 0;
            for (int pointerIndex = 0; pointerIndex < 3; pointerIndex++) {
                int eventIndex = event.findPointerIndex(gestureOwnedPointerIds.get(pointerIndex));
                if (eventIndex >= 0) {
                    centroidX += event.getX(eventIndex);
                    centroidY += event.getY(eventIndex);
                    validPointerCount++;
                }
            }
            // Missing pointers end setup early, so no origins are recorded and no hold timer is
            // started.
            if (validPointerCount < 3) {
                return;
            }
            threeFingerLastMidX = centroidX / 3f;
            threeFingerLastMidY = centroidY / 3f;
            recordMultiFingerOrigins(event, 3);
        }

        if (gestureConfig.getThreeFingerHoldEnabled()) {
            // Fires if the three fingers stay nearly still for the hold delay; a three-finger tap
            // is then ruled out.
            threeFingerHoldRunnable = () -> {
                threeFingerHoldTriggered = true;
                threeFingerTapPossible = false;
                threeFingerHoldActionHeld = injectHoldAction(
                        gestureConfig.getThreeFingerHoldAction(),
                        gestureConfig.getThreeFingerHoldMouseBehavior());
                notifyGesture(Gesture.THREE_FINGER_HOLD);
            };
            postDelayed(threeFingerHoldRunnable, gestureConfig.getThreeFingerHoldDelay());
        }
    }

    private void handleTsThreeFingerMove(MotionEvent event) {
        if (multiFingerGestureUsed) {
            return;
        }
        if (gestureFingerCount < 3 || gestureOwnedPointerIds.size() < 3) {
            return;
        }
        if (threeFingerHoldTriggered) {
            return;
        }
        // Same two tests as the two-finger path: the gesture threshold rules out the tap and the
        // hold, the slop test only the hold.
        if (multiFingerMovementExceeded(event)) {
            threeFingerTapPossible = false;
            cancelThreeFingerHoldTimer();
        }
        if (multiFingerMovementExceeded(event, true)) {
            cancelThreeFingerHoldTimer();
        }

        float centroidX = 0f;
        float centroidY = 0f;
        int validPointerCount = 0;
        for (int pointerIndex = 0; pointerIndex < 3; pointerIndex++) {
            int eventIndex = event.findPointerIndex(gestureOwnedPointerIds.get(pointerIndex));
            if (eventIndex >= 0) {
                centroidX += event.getX(eventIndex);
                centroidY += event.getY(eventIndex);
                validPointerCount++;
            }
        }
        if (validPointerCount < 3) {
            return;
        }
        float midX = centroidX / 3f;
        float midY = centroidY / 3f;

        float deltaX = midX - threeFingerLastMidX;
        float deltaY = midY - threeFingerLastMidY;
        float delta = (float) Math.hypot(deltaX, deltaY);
        // Early movement only moves the centroid baseline, as with the two-finger settle time.
        if (SystemClock.uptimeMillis() - threeFingerDownTime < THREE_FINGER_SETTLE_MS) {
            threeFingerLastMidX = midX;
            threeFingerLastMidY = midY;
            return;
        }

        if (threeFingerGestureMode == THREE_FINGER_GESTURE_NONE) {
            accumulatedThreeFingerDelta += delta;
            // Only total centroid travel counts; if three-finger drag is disabled the mode stays
            // NONE but the tap is already ruled out.
            if (accumulatedThreeFingerDelta > gestureConfig.getGestureThreshold()) {
                threeFingerTapPossible = false;
                cancelThreeFingerHoldTimer();
                if (gestureConfig.getThreeFingerDragEnabled()) {
                    threeFingerGestureMode = THREE_FINGER_GESTURE_PAN;
                    notifyGesture(Gesture.THREE_FINGER_DRAG);
                }
            }
        }

        if (threeFingerGestureMode == THREE_FINGER_GESTURE_PAN) {
            String dragAction = gestureConfig.getThreeFingerDragAction();
            // Absolute click drags press at the average of the finger origins, then follow the
            // centroid plus the offset built up by rebasing.
            if (isClickDragAction(dragAction)) {
                if (useRelativeMouseDragMovement()) {
                    threeFingerDragging = true;
                    performClickDragWithRelativeMovement(deltaX, deltaY, dragAction);
                } else {
                    if (!threeFingerDragging) {
                        moveCursorToMultiFingerOrigin();
                    }
                    threeFingerDragging = true;
                    float compensatedMidX = midX + threeFingerDragOffsetX;
                    float compensatedMidY = midY + threeFingerDragOffsetY;
                    performClickDragAt(compensatedMidX, compensatedMidY, dragAction);
                }
            } else if (deltaX != 0f || deltaY != 0f) {
                threeFingerDragging = true;
                performPanAction(deltaX, deltaY, dragAction);
            }
        }
        threeFingerLastMidX = midX;
        threeFingerLastMidY = midY;
    }

    /**
     * Runs when three fingers become two; the remaining fingers are ignored afterward because
     * multiFingerGestureUsed is set.
     */
    private void handleTsThreeFingerUp(MotionEvent event) {
        cancelThreeFingerHoldTimer();
        if (multiFingerMovementExceeded(event)) {
            threeFingerTapPossible = false;
        }
        if (threeFingerHoldTriggered) {
            threeFingerHoldActionHeld = releaseHoldAction(
                    threeFingerHoldActionHeld,
                    gestureConfig.getThreeFingerHoldAction());
            threeFingerHoldTriggered = false;
        } else if (threeFingerTapPossible
                && !threeFingerDragging
                && gestureConfig.getThreeFingerTapEnabled()) {
            // Clicks at the last processed centroid, not where fingers lift.
            queueTapClick(gestureConfig.getThreeFingerTapAction(), threeFingerLastMidX, threeFingerLastMidY);
            notifyGesture(Gesture.THREE_FINGER_TAP);
            threeFingerTapFired = true;
        }
        releaseDragInput();
        threeFingerDragging = false;
        threeFingerTapPossible = false;
        multiFingerStartCount = 0;
        resetSmallMovement();
        threeFingerGestureMode = THREE_FINGER_GESTURE_NONE;
        movedBeyondTapThreshold = true;
        multiFingerGestureUsed = true;
    }

    /**
     * Cleared whenever a gesture mode starts, flips or ends, so leftovers cannot trigger a key
     * press or zoom step.
     */
    private void resetSmallMovement() {
        keyPanRemainderX = 0f;
        keyPanRemainderY = 0f;
        pinchZoomRemainder = 0f;
    }

    // Restarts the accumulator whenever the movement changes direction.
    private static float accumulateSignedMovement(float accumulator, float delta) {
        // Example: accumulator 4, delta -2 gives -2, not 2. A zero delta keeps the accumulator
        // unchanged.
        if (delta != 0f && Math.signum(delta) != Math.signum(accumulator)) {
            accumulator = 0f;
        }
        return accumulator + delta;
    }

    /**
     * All-or-nothing: if any finger is missing from the event, the count stays 0 and the movement
     * checks see no origins.
     */
    private void recordMultiFingerOrigins(MotionEvent event, int fingerCount) {
        multiFingerStartCount = 0;
        for (int gestureIndex = 0; gestureIndex < fingerCount; gestureIndex++) {
            int pointerId = gestureOwnedPointerIds.get(gestureIndex);
            int eventIndex = event.findPointerIndex(pointerId);
            if (eventIndex < 0) {
                return;
            }
            multiFingerStartIds[gestureIndex] = pointerId;
            multiFingerStartX[gestureIndex] = event.getX(eventIndex);
            multiFingerStartY[gestureIndex] = event.getY(eventIndex);
        }
        multiFingerStartCount = fingerCount;
    }

    /**
     * Moves to the average start point of the recorded fingers; does nothing if none were
     * recorded.
     */
    private void moveCursorToMultiFingerOrigin() {
        if (multiFingerStartCount == 0) {
            return;
        }
        float x = 0f;
        float y = 0f;
        for (int gestureIndex = 0; gestureIndex < multiFingerStartCount; gestureIndex++) {
            x += multiFingerStartX[gestureIndex];
            y += multiFingerStartY[gestureIndex];
        }
        moveCursorTo((int) (x / multiFingerStartCount), (int) (y / multiFingerStartCount));
    }

    /**
     * When a gesture-defining finger of a four-or-more finger touch lifts, the next finger's
     * position changes the centroid. The jump is added to the drag offset, so an absolute drag
     * stays put: last centroid (100,100), new (110,100) adds -10 to offsetX, and the drag point
     * stays 100.
     */
    private void rebaseThreeFingerMovement(MotionEvent event) {
        float centroidX = 0f;
        float centroidY = 0f;
        for (int gestureIndex = 0; gestureIndex < 3; gestureIndex++) {
            int eventIndex = event.findPointerIndex(gestureOwnedPointerIds.get(gestureIndex));
            if (eventIndex < 0) {
                return;
            }
            centroidX += event.getX(eventIndex);
            centroidY += event.getY(eventIndex);
        }
        float midX = centroidX / 3f;
        float midY = centroidY / 3f;
        if (threeFingerDragging) {
            threeFingerDragOffsetX += threeFingerLastMidX - midX;
            threeFingerDragOffsetY += threeFingerLastMidY - midY;
        }
        threeFingerLastMidX = midX;
        threeFingerLastMidY = midY;
        // Classification, tap and hold restart from the new finger set.
        accumulatedThreeFingerDelta = 0f;
        threeFingerTapPossible = false;
        cancelThreeFingerHoldTimer();
        recordMultiFingerOrigins(event, 3);
        resetSmallMovement();
    }

    /**
     * Largest distance from the origin over the current and batched positions of one pointer.
     */
    private float maxFingerTravel(MotionEvent event, int eventIndex, float originX, float originY) {
        float maxTravel = (float) Math.hypot(event.getX(eventIndex) - originX, event.getY(eventIndex) - originY);
        for (int historyIndex = 0; historyIndex < event.getHistorySize(); historyIndex++) {
            maxTravel = Math.max(maxTravel, (float) Math.hypot(
                    event.getHistoricalX(eventIndex, historyIndex) - originX,
                    event.getHistoricalY(eventIndex, historyIndex) - originY));
        }
        return maxTravel;
    }

    private boolean multiFingerMovementExceeded(MotionEvent event) {
        return multiFingerMovementExceeded(event, false);
    }

    /**
     * Reports movement when any recorded finger travels past the threshold or, for the gesture
     * threshold only, when any pair's separation changes by more than it. Example with threshold
     * 30: two fingers that each move 20 px apart change their separation by 40 and count as moved.
     */
    private boolean multiFingerMovementExceeded(MotionEvent event, boolean useDoubleTapSlop) {
        float travelThreshold = useDoubleTapSlop ? doubleTapSlop : gestureConfig.getGestureThreshold();
        for (int outerIndex = 0; outerIndex < multiFingerStartCount; outerIndex++) {
            int outerEventIndex = event.findPointerIndex(multiFingerStartIds[outerIndex]);
            // A finger missing from this event is skipped, not treated as moved.
            if (outerEventIndex < 0) {
                continue;
            }
            if (maxFingerTravel(event, outerEventIndex, multiFingerStartX[outerIndex], multiFingerStartY[outerIndex])
                    > travelThreshold) {
                return true;
            }
            if (useDoubleTapSlop) {
                continue;
            }
            for (int innerIndex = 0; innerIndex < outerIndex; innerIndex++) {
                int innerEventIndex = event.findPointerIndex(multiFingerStartIds[innerIndex]);
                if (innerEventIndex < 0) {
                    continue;
                }
                double startDistance = Math.hypot(
                        multiFingerStartX[outerIndex] - multiFingerStartX[innerIndex],
                        multiFingerStartY[outerIndex] - multiFingerStartY[innerIndex]);
                double currentDistance = Math.hypot(
                        event.getX(outerEventIndex) - event.getX(innerEventIndex),
                        event.getY(outerEventIndex) - event.getY(innerEventIndex));
                if (Math.abs(currentDistance - startDistance) > travelThreshold) {
                    return true;
                }
                for (int historyIndex = 0; historyIndex < event.getHistorySize(); historyIndex++) {
                    double historicalDistance = Math.hypot(
                            event.getHistoricalX(outerEventIndex, historyIndex)
                                    - event.getHistoricalX(innerEventIndex, historyIndex),
                            event.getHistoricalY(outerEventIndex, historyIndex)
                                    - event.getHistoricalY(innerEventIndex, historyIndex));
                    if (Math.abs(historicalDistance - startDistance) > travelThreshold) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when double tap is enabled, a tap was recorded, the delay has not passed and the
     * new touch is within the slop of that tap.
     */
    private boolean isDoubleTap(MotionEvent event, int actionIndex) {
        return gestureConfig.getDoubleTapEnabled()
                && lastTapTime > 0
                && SystemClock.uptimeMillis() - lastTapTime < gestureConfig.getDoubleTapDelay()
                && Math.hypot(
                event.getX(actionIndex) - lastTapX,
                event.getY(actionIndex) - lastTapY) < doubleTapSlop;
    }

    /**
     * Taps queue instead of firing at once so a double tap sends two full press-release pairs in
     * order.
     */
    private void queueTapClick(String action, float x, float y) {
        pendingTapClicks.addLast(new TapClick(action, x, y));
        startPendingTapClick();
    }

    /**
     * Example: last release at 1000 and now 1010 gives an eligible time of 1030 and a 20 ms delay.
     * The press runs at once when no delay is needed; its release is posted 30 ms later and then
     * starts the next queued tap.
     */
    private void startPendingTapClick() {
        if (delayedPress != null || pendingTapPress != null || pendingTapClicks.isEmpty()) {
            return;
        }
        TapClick tapClick = pendingTapClicks.peekFirst();
        long releaseEligibleTime = lastInputReleaseTime + CLICK_DELAYED_TIME;
        long delay = Math.max(0, releaseEligibleTime - SystemClock.uptimeMillis());
        pendingTapPress = () -> {
            pendingTapPress = null;
            pendingTapClicks.removeFirst();
            moveCursorTo(tapClick.x, tapClick.y);
            injectClick(tapClick.action);
            delayedPressAction = tapClick.action;
            delayedPress = () -> {
                injectRelease(tapClick.action);
                delayedPress = null;
                delayedPressAction = null;
                startPendingTapClick();
            };
            postDelayed(delayedPress, CLICK_DELAYED_TIME);
        };
        if (delay > 0) {
            postDelayed(pendingTapPress, delay);
        } else {
            pendingTapPress.run();
        }
    }

    /**
     * Drops every queued tap and releases the pressed one immediately instead of after 30 ms.
     */
    private void flushPendingTapRelease() {
        if (pendingTapPress != null) {
            removeCallbacks(pendingTapPress);
        }
        pendingTapPress = null;
        pendingTapClicks.clear();
        if (delayedPress != null) {
            removeCallbacks(delayedPress);
            injectRelease(delayedPressAction);
            delayedPressAction = null;
            delayedPress = null;
        }
    }

    /**
     * Releases the hold click now and cancels its timer, so the release cannot arrive after a new
     * press.
     */
    private void flushPendingHoldClickRelease() {
        if (pendingHoldClickRelease != null) {
            removeCallbacks(pendingHoldClickRelease);
            String action = pendingHoldClickReleaseAction;
            pendingHoldClickRelease = null;
            pendingHoldClickReleaseAction = null;
            injectRelease(action);
        }
    }

    private void cancelLongPressTimer() {
        if (longPressRunnable != null) {
            removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }

    /**
     * Clears isDragging even if no button is held; multi-finger handlers call it before taking
     * over.
     */
    private void cancelDrag() {
        if (isDragging && dragButtonPressed) {
            releaseDragInput();
            dragButtonPressed = false;
        }
        isDragging = false;
    }

    private void cancelTwoFingerHoldTimer() {
        if (twoFingerHoldRunnable != null) {
            removeCallbacks(twoFingerHoldRunnable);
            twoFingerHoldRunnable = null;
        }
    }

    private void cancelThreeFingerHoldTimer() {
        if (threeFingerHoldRunnable != null) {
            removeCallbacks(threeFingerHoldRunnable);
            threeFingerHoldRunnable = null;
        }
    }

    private void moveCursorTo(int x, int y) {
        output.moveTo(x, y);
    }

    /**
     * Returns true only when something was pressed that needs a later release; show_keyboard and
     * unknown actions return false.
     */
    private boolean injectClick(String action) {
        if (action == null) {
            return false;
        }
        if ("show_keyboard".equals(action)) {
            output.showKeyboard();
            return false;
        }
        if ("key_TILDE".equals(action)) {
            // Left shift + grave
            pressKey(42);
            pressKey(41);
            return true;
        }
        Integer keycode = actionToKeycode(action);
        if (keycode != null) {
            pressKey(keycode);
            return true;
        }
        MouseButton button = actionToButton(action);
        if (button != null) {
            pressButton(button);
            return true;
        }
        return false;
    }

    /**
     * Releases in the reverse order of the presses made by injectClick; unknown actions release
     * nothing.
     */
    private void injectRelease(String action) {
        if (action == null) {
            return;
        }
        if ("key_TILDE".equals(action)) {
            releaseKey(41);
            releaseKey(42);
            return;
        }
        Integer keycode = actionToKeycode(action);
        if (keycode != null) {
            releaseKey(keycode);
            return;
        }
        MouseButton button = actionToButton(action);
        if (button != null) {
            releaseButton(button);
        }
    }

    /**
     * Mouse button actions with the click behavior are pressed and released 30 ms later and return
     * false, so lifting the fingers releases nothing; other actions stay pressed and return
     * whether a release is owed.
     */
    private boolean injectHoldAction(String action, String mouseBehavior) {
        if (TouchGestureConfig.isMouseButtonAction(action) && "click".equals(mouseBehavior)) {
            flushPendingHoldClickRelease();
            if (injectClick(action)) {
                pendingHoldClickReleaseAction = action;
                pendingHoldClickRelease = () -> {
                    String releaseAction = pendingHoldClickReleaseAction;
                    pendingHoldClickRelease = null;
                    pendingHoldClickReleaseAction = null;
                    injectRelease(releaseAction);
                };
                postDelayed(pendingHoldClickRelease, 30);
            }
            return false;
        }
        return injectClick(action);
    }

    /**
     * Returns false so callers clear their held flag in the same assignment.
     */
    private boolean releaseHoldAction(boolean actionHeld, String action) {
        if (actionHeld) {
            injectRelease(action);
        }
        return false;
    }

    /**
     * Strips the four-character prefix and looks up the rest; a null result lets injectClick try
     * mouse buttons next.
     */
    private Integer actionToKeycode(String action) {
        if (action == null || !action.startsWith("key_")) {
            return null;
        }
        return GestureKeys.code(action.substring(4));
    }

    private MouseButton actionToButton(String action) {
        if ("left_click".equals(action)) {
            return MouseButton.BUTTON_LEFT;
        }
        if ("right_click".equals(action)) {
            return MouseButton.BUTTON_RIGHT;
        }
        if ("middle_click".equals(action)) {
            return MouseButton.BUTTON_MIDDLE;
        }
        return null;
    }

    /**
     * scroll_wheel sends one wheel step; plus_minus and the default mapping each press one key and
     * release it 30 ms later through the handler.
     */
    private void performZoomAction(boolean zoomIn) {
        String pinchMode = gestureConfig.getPinchAction();
        if ("scroll_wheel".equals(pinchMode)) {
            output.wheel(zoomIn ? -1 : 1);
            return;
        }
        int keycode;
        if ("plus_minus".equals(pinchMode)) {
            keycode = zoomIn ? 13 : 12;
        } else {
            keycode = zoomIn ? 104 : 109;
        }
        pressKey(keycode);
        postDelayed(() -> releaseKey(keycode), 30);
    }

    /**
     * Unlisted modes produce no input.
     */
    private void performPanAction(float dx, float dy, String mode) {
        switch (mode) {
            case "left_click_drag":
                performClickDrag(dx, dy, MouseButton.BUTTON_LEFT);
                break;
            case "right_click_drag":
                performClickDrag(dx, dy, MouseButton.BUTTON_RIGHT);
                break;
            case "wasd":
                performKeyPan(dx, dy, GestureKeys.code("A"), GestureKeys.code("D"), GestureKeys.code("W"),
                        GestureKeys.code("S"));
                break;
            case "inverted_wasd":
                performKeyPan(dx, dy, GestureKeys.code("D"), GestureKeys.code("A"), GestureKeys.code("S"),
                        GestureKeys.code("W"));
                break;
            case "arrow_keys":
                performKeyPan(dx, dy, GestureKeys.code("LEFT"), GestureKeys.code("RIGHT"), GestureKeys.code("UP"),
                        GestureKeys.code("DOWN"));
                break;
            case "inverted_arrow_keys":
                performKeyPan(dx, dy, GestureKeys.code("RIGHT"), GestureKeys.code("LEFT"), GestureKeys.code("DOWN"),
                        GestureKeys.code("UP"));
                break;
            case "middle_mouse_pan":
                performMiddleMousePan(dx, dy);
                break;
            case "inverted_middle_mouse_pan":
                performMiddleMousePan(-dx, -dy);
                break;
        }
    }

    /**
     * Only these two modes press a button and move the cursor; every other drag action goes
     * through performPanAction.
     */
    private boolean isClickDragAction(String mode) {
        return "left_click_drag".equals(mode) || "right_click_drag".equals(mode);
    }

    private boolean useRelativeMouseDragMovement() {
        return "relative".equals(gestureConfig.getMouseDragMovementMode());
    }

    private MouseButton buttonForClickDragAction(String action) {
        return "right_click_drag".equals(action) ? MouseButton.BUTTON_RIGHT : MouseButton.BUTTON_LEFT;
    }

    /**
     * The button goes down at the current cursor position before the cursor moves to the new
     * point.
     */
    private void performClickDragAt(float x, float y, String action) {
        pressClickDragAction(action);
        moveCursorTo((int) x, (int) y);
    }

    /**
     * The middle button is pressed once per pan, after prepareRelativePan, and stays down until
     * releaseDragInput.
     */
    private void performMiddleMousePan(float dx, float dy) {
        if (!twoFingerMiddleButtonDown) {
            output.prepareRelativePan();
            pressButton(MouseButton.BUTTON_MIDDLE);
            twoFingerMiddleButtonDown = true;
        }
        moveCursorByRelativeDelta(dx, dy);
    }

    /**
     * Sends non-relative deltas, unlike the relative click-drag path.
     */
    private void performClickDrag(float dx, float dy, MouseButton button) {
        pressClickDragButton(button);
        moveCursorByDelta(dx, dy);
    }

    private void performClickDragWithRelativeMovement(float dx, float dy, String action) {
        pressClickDragAction(action);
        moveCursorByRelativeDelta(dx, dy);
    }

    private void pressClickDragAction(String action) {
        pressClickDragButton(buttonForClickDragAction(action));
    }

    /**
     * Each drag button is pressed at most once until released, whatever the number of moves.
     */
    private void pressClickDragButton(MouseButton button) {
        if (button == MouseButton.BUTTON_LEFT && !leftClickDragButtonDown) {
            pressButton(MouseButton.BUTTON_LEFT);
            leftClickDragButtonDown = true;
        } else if (button == MouseButton.BUTTON_RIGHT && !rightClickDragButtonDown) {
            pressButton(MouseButton.BUTTON_RIGHT);
            rightClickDragButtonDown = true;
        }
    }

    private void moveCursorByRelativeDelta(float dx, float dy) {
        output.moveBy(dx, dy, true);
    }

    private void moveCursorByDelta(float dx, float dy) {
        output.moveBy(dx, dy, false);
    }

    private void releaseTwoFingerMiddleButton() {
        if (twoFingerMiddleButtonDown) {
            releaseButton(MouseButton.BUTTON_MIDDLE);
            twoFingerMiddleButtonDown = false;
        }
    }

    private void releaseClickDragButtons() {
        if (leftClickDragButtonDown) {
            releaseButton(MouseButton.BUTTON_LEFT);
            leftClickDragButtonDown = false;
        }
        if (rightClickDragButtonDown) {
            releaseButton(MouseButton.BUTTON_RIGHT);
            rightClickDragButtonDown = false;
        }
    }

    /**
     * Releases pan keys and drag buttons; each part checks its own flags, so repeated calls send
     * nothing extra.
     */
    private void releaseDragInput() {
        releasePanKeys();
        releaseAllDragButtons();
    }

    private void releaseAllDragButtons() {
        releaseTwoFingerMiddleButton();
        releaseClickDragButtons();
    }

    /**
     * code is the value passed to Output.button.
     */
    private enum MouseButton {
        BUTTON_LEFT(272),
        BUTTON_RIGHT(273),
        BUTTON_MIDDLE(274);

        final int code;

        MouseButton(int code) {
            this.code = code;
        }
    }

    /**
     * Movement accumulates per axis until the total reaches 5 px and one axis passes 3 px; then
     * both remainders are consumed. Example: dx 4 waits; a further dx 2 makes 6 and presses right.
     * Next dx -1, dy 5 gives x -1 and y 5, releasing right and pressing down.
     */
    private void performKeyPan(float dx, float dy, Integer left, Integer right, Integer up, Integer down) {
        keyPanRemainderX = accumulateSignedMovement(keyPanRemainderX, dx);
        keyPanRemainderY = accumulateSignedMovement(keyPanRemainderY, dy);

        if (Math.abs(keyPanRemainderX) + Math.abs(keyPanRemainderY) < 5
                || Math.abs(keyPanRemainderX) <= 3 && Math.abs(keyPanRemainderY) <= 3) {
            return;
        }
        float keyPanCurrentX = keyPanRemainderX;
        float keyPanCurrentY = keyPanRemainderY;
        keyPanRemainderX = 0f;
        keyPanRemainderY = 0f;

        boolean shouldPanLeft = keyPanCurrentX < -3f;
        boolean shouldPanRight = keyPanCurrentX > 3f;
        // An axis whose remainder is within 3 px releases its keys, so panning stops when movement
        // on that axis stops.
        if (panKeyLeft && !shouldPanLeft) {
            releaseKey(left);
            panKeyLeft = false;
        }
        if (panKeyRight && !shouldPanRight) {
            releaseKey(right);
            panKeyRight = false;
        }
        if (shouldPanLeft && !panKeyLeft) {
            pressKey(left);
            panKeyLeft = true;
            panLeftKey = left;
        }
        if (shouldPanRight && !panKeyRight) {
            pressKey(right);
            panKeyRight = true;
            panRightKey = right;
        }

        boolean shouldPanUp = keyPanCurrentY < -3f;
        boolean shouldPanDown = keyPanCurrentY > 3f;
        if (panKeyUp && !shouldPanUp) {
            releaseKey(up);
            panKeyUp = false;
        }
        if (panKeyDown && !shouldPanDown) {
            releaseKey(down);
            panKeyDown = false;
        }
        if (shouldPanUp && !panKeyUp) {
            pressKey(up);
            panKeyUp = true;
            panUpKey = up;
        }
        if (shouldPanDown && !panKeyDown) {
            pressKey(down);
            panKeyDown = true;
            panDownKey = down;
        }
    }

    /**
     * Releases the exact codes recorded at press time and clears the remainders.
     */
    private void releasePanKeys() {
        keyPanRemainderX = 0f;
        keyPanRemainderY = 0f;
        if (panKeyLeft && panLeftKey != null) {
            releaseKey(panLeftKey);
            panKeyLeft = false;
        }
        if (panKeyRight && panRightKey != null) {
            releaseKey(panRightKey);
            panKeyRight = false;
        }
        if (panKeyUp && panUpKey != null) {
            releaseKey(panUpKey);
            panKeyUp = false;
        }
        if (panKeyDown && panDownKey != null) {
            releaseKey(panDownKey);
            panKeyDown = false;
        }
    }
}
