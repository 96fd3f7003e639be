/*
 * Runs the JDK's keytool to make an EC key with a self-signed certificate for the given DNS names
 * and 127.0.0.1. From it, a server SSLContext and a client trust store holding only that
 * certificate are built. server() binds a loopback HttpsServer with it, and trustForClients()
 * points the default HTTPS factory and the trust-store properties at it until the returned undo
 * runs.
 */
package co.dalrirel.mobiletracker.testing

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Part of the test host (see README): a self-signed server certificate made at run time by the
 * JDK's own keytool (nothing committed), an HttpsServer that presents it, and client trust in it.
 */
class SelfSignedTls(vararg dnsNames: String) {
    private val pass = "changeit"
    private val trustStore: KeyStore
    val serverContext: SSLContext
    val clientContext: SSLContext

    init {
        val dir = Files.createTempDirectory("tls")
        val file = dir.resolve("server.p12")
        val san = (dnsNames.map { "dns:$it" } + "ip:127.0.0.1").joinToString(",")
        val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()
        val proc = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
            "-validity", "2", "-dname", "CN=test-server", "-ext", "SAN=$san",
            "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", pass, "-keypass", pass
        ).redirectErrorStream(true).start()
        val log = proc.inputStream.readBytes().toString(Charsets.UTF_8)
        check(proc.waitFor() == 0) { "keytool failed: $log" }

        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, pass.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass.toCharArray()) }
        serverContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }

        trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("server", keys.getCertificate("server"))
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
        clientContext = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        Files.delete(file); Files.delete(dir)
    }

    fun server(port: Int = 0): HttpsServer =
        HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
        }

    /**
     * Makes HttpsURLConnection (the screens' and the service's) and every new default trust manager
     * (OkHttp's, under Retrofit) trust this certificate; returns an undo.
     */
    fun trustForClients(): () -> Unit {
        val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
        val file = File.createTempFile("trust", ".p12")
        file.outputStream().use { trustStore.store(it, pass.toCharArray()) }
        val props = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        val old = props.map { System.getProperty(it) }
        props.zip(listOf(file.path, pass, "PKCS12")).forEach { (k, v) -> System.setProperty(k, v) }
        return {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
            props.zip(old).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            file.delete()
        }
    }
}
