package com.taldevik.launcher.handtracking

/** Coaching prompts shown while the wearer finds their framed spot. */
enum class Advice { STARTING, STAND_UP, UPRIGHT, NOT_SEEN, MOVE_BACK, MOVE_CLOSER, SHOW_HANDS, GOOD }
