/*
 * Stand-in for the release feed behind AppUpdater's UPDATE_URL (https://release-feed.example/latest.json):
 * publishes the release the run gives it as latest.json, and serves that release's APK body, over HTTPS on
 * port 443 of the address the hosts file (-Djdk.net.hosts.file=stubs/hosts) gives the feed's name, with a
 * certificate signed by StandInTls's root, which the run trusts.
 */
package com.jalrevel.rtmpcamera.stubs

import java.io.Closeable
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class ReleaseFeedServer(versionCode: Int, versionName: String, notes: String, apk: ByteArray) : Closeable {
    val apkUrl = "https://$HOST/Jalrevel-Autolive-$versionName.apk"
    private val latest = JSONObject()
        .put("apkUrl", apkUrl)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("notes", notes)
        .toString()
    private val server = MockWebServer().apply {
        useHttps(StandInTls.serverCertificates(HOST).sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                "/latest.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(latest)
                apkUrl.substringAfter(HOST) -> MockResponse()
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(apk))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    fun start(): ReleaseFeedServer = apply { server.start(InetAddress.getByName(HOST), 443) }

    override fun close() = server.shutdown()

    companion object {
        const val HOST = "release-feed.example"
    }
}
