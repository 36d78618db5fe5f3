/*
 * Runner for README's start command (`mvn test -Dtest=StartApp`), not a test: its name keeps it
 * out of the normal run. Under Robolectric, with the stand-ins of stubs/, it launches the
 * manifest's launcher activity as Android does, runs the main looper for a while and prints what
 * the screen shows.
 */
package com.jalrevel.rtmpcamera.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("The manifest names no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        println("== ${type.simpleName} ==")
        show(activity.window.decorView, "")
    }

    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = when (view) {
            is EditText -> "${view.text}".ifEmpty { "(${view.hint ?: ""})" }
            is TextView -> "${view.text}"
            is ImageButton -> "${view.contentDescription ?: ""}"
            else -> null
        }
        if (id != null || !text.isNullOrEmpty()) {
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.takeIf { it.isNotEmpty() }?.let { ": " + it.replace("\n", " | ") } ?: ""}")
        }
        if (view is ViewGroup) repeat(view.childCount) { show(view.getChildAt(it), if (id != null) "$indent  " else indent) }
    }
}
