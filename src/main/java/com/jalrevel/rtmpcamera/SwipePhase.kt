package com.jalrevel.rtmpcamera

/**
 * The only touch facts a horizontal swipe needs, kept free of Android types.
 */
enum class SwipePhase { DOWN, MOVE, SECOND_POINTER_DOWN, UP, CANCEL, OTHER }
