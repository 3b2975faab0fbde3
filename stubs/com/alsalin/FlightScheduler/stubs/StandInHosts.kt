/*
 * Stand-in for the internet: the app's hosts are .example names that never resolve, so one local
 * server on 127.0.0.1 takes their place. The JVM's proxy settings (https.proxyHost / http.proxyHost)
 * point the app's OkHttp and HttpURLConnection traffic at it; it accepts each CONNECT, answers TLS
 * with a certificate for the stand-in host names, signed by a root that the JVM is told to trust
 * (javax.net.ssl.trustStore), and hands every request to the stand-in that serves its Host.
 * The app's URLs stay as they are.
 */
package com.alsalin.FlightScheduler.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** One stand-in server: the host names it answers for and its answer to each request. */
interface StandInHost {
    val hostNames: Set<String>
    fun handle(request: RecordedRequest): MockResponse
}

class StandInHosts(private val hosts: List<StandInHost>) : Closeable {
    private val server = MockWebServer()

    fun start(): StandInHosts {
        val names = hosts.flatMap { it.hostNames }
        val certificate = HeldCertificate.Builder()
            .signedBy(root)
            .apply { names.forEach { addSubjectAlternativeName(it) } }
            .build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.method == "CONNECT") return tunnel()
                val host = request.getHeader("Host")?.substringBefore(':')
                return hosts.firstOrNull { host in it.hostNames }?.handle(request)
                    ?: MockResponse().setResponseCode(404)
            }

            override fun peek(): MockResponse = tunnel()
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.port.toString())
        }
        System.setProperty("http.nonProxyHosts", "")
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return this
    }

    private fun tunnel() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun close() {
        server.shutdown()
        for (scheme in listOf("http", "https")) {
            System.clearProperty("$scheme.proxyHost")
            System.clearProperty("$scheme.proxyPort")
        }
    }

    companion object {
        private const val TRUST_STORE_PASSWORD = "stand-in"

        /** One root for the whole JVM, so a trust store read once stays valid. */
        private val root: HeldCertificate by lazy { HeldCertificate.Builder().certificateAuthority(0).build() }

        private val trustStore: File by lazy {
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStore.load(null, null)
            keyStore.setCertificateEntry("stand-in-root", root.certificate)
            File.createTempFile("stand-in-trust", ".p12").apply {
                deleteOnExit()
                outputStream().use { keyStore.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
            }
        }
    }
}
