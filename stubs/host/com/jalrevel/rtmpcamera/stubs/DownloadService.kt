/*
 * Stand-in for Android's download service, which Robolectric's ShadowDownloadManager only queues for:
 * the run calls finish() to fetch a queued request's URL, write the body to the request's destination,
 * mark the request successful and broadcast ACTION_DOWNLOAD_COMPLETE, as the service does when done.
 */
package com.jalrevel.rtmpcamera.stubs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import java.io.File
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

object DownloadService {
    fun finish(context: Context, id: Long): File {
        val manager = context.getSystemService(DownloadManager::class.java)
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(manager).getRequest(id))
        val body = URL(request.uri.toString()).openStream().use { it.readBytes() }
        val file = File(request.destination.path!!).apply { parentFile?.mkdirs() }
        file.writeBytes(body)
        request.totalSize = body.size.toLong()
        request.bytesSoFar = body.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        context.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
        )
        return file
    }
}
