package com.jalrevel.rtmpcamera

import com.jalrevel.rtmpcamera.stubs.AdminServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchWsTest {
    @Test fun probe() {
        val server = AdminServer()
        println("PLATFORM " + okhttp3.internal.platform.Platform.get().javaClass)
        println("PROVIDERS " + java.security.Security.getProviders().joinToString { it.name })
        println("TMF " + javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm() + " " + javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).provider)
        try {
            val r = OkHttpClient().newCall(Request.Builder().url(server.origin + "/x").build()).execute()
            println("RESULT " + r.code)
        } catch (e: Exception) { e.printStackTrace(System.out) }
        server.close()
    }
}
