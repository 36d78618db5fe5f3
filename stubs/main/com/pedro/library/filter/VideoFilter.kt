/*
 * Stand-in for the streaming library's video filters (com.pedro, not served by any registry
 * here): what a filter on the stream's picture is. The stand-in renderer draws nothing, so a
 * filter only says what it would do.
 */
package com.pedro.library.filter

import android.view.View

open class VideoFilter

/** Mirrors the picture left to right, as the front camera's output needs. */
class FlipFilter : VideoFilter()

/** Draws a view (a web page, say) over the picture. */
class ViewFilter(view: View) : VideoFilter()
