package com.jalrevel.rtmpcamera

/** What to do with the event the touch layer just observed. */
enum class SwipeVerdict {
    /** Not our gesture: dispatch to the views as usual. */
    PASS,

    /** A horizontal swipe was just detected. */
    TOGGLE,

    /** Our gesture was already consumed: never dispatch it to a view. */
    SWALLOW,
}
