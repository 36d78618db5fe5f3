/*
 * Stand-in for the public certificate authority that signs the real servers' certificates: one root
 * for every stand-in server of the run, trusted by the run (HttpsURLConnection's default
 * SSLSocketFactory, and the JVM trust store that OkHttp's clients read), so app code keeps TLS and
 * host name checks on.
 */
package com.jalrevel.rtmpcamera.stubs

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInTls {
    private val root = HeldCertificate.Builder().certificateAuthority(0).build()
    val trust: HandshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build()
    private val trustStore = File.createTempFile("stand-in-root", ".p12").apply {
        deleteOnExit()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stand-in-root", root.certificate)
        outputStream().use { store.store(it, "changeit".toCharArray()) }
    }

    /** A server's certificate for [host], signed by the root; the run trusts the root from here on. */
    fun serverCertificates(host: String): HandshakeCertificates {
        // Set on every call: each Robolectric sandbox loads its own copy of this object and root.
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val held = HeldCertificate.Builder().addSubjectAlternativeName(host).signedBy(root).build()
        return HandshakeCertificates.Builder().heldCertificate(held, root.certificate).build()
    }
}
