/*
 * Starts three loopback SMTP servers once for the class and checks JakartaSmtpMailTransport
 * against them: sent mail, composed MIME, validation, secret handling and how failures are
 * classified. The first two servers (STARTTLS and implicit TLS) use the "trusted" key store and
 * the third (STARTTLS) uses "other". The JVM default SSLContext is replaced by one that trusts
 * only the "trusted" key store, so the third server fails the handshake. Each test first clears
 * what the servers received, then reads mail back as a MimeMessage and flattens it with shape.
 * Secret records its reads and the last array it returned, so tests can tell whether the secret
 * was read and whether it was zero-filled.
 */
package app.shared.mail

import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.Properties
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class JakartaSmtpMailTransportTest {
    companion object {
        const val SENDER = "sender@example.test"
        /**
         * The password includes a non-ASCII letter, so AUTH only succeeds if the UTF-8 bytes from
         * Secret reach the server's string comparison intact.
         */
        const val PASSWORD = "s3cret-ț"
        /**
         * The order is fixed by startServers: index 0 is STARTTLS trusted, 1 is implicit TLS
         * trusted, 2 is STARTTLS with the untrusted key.
         */
        lateinit var servers: List<LocalSmtpServer>
        val startTls get() = servers[0]
        val implicitTls get() = servers[1]
        val untrusted get() = servers[2]

        @BeforeAll
        @JvmStatic
        fun startServers() {
            val dir = Files.createTempDirectory("smtp-test")
            // Creates two self-signed PKCS12 stores for localhost with a matching SAN; check
            // aborts setup if keytool exits with a nonzero status.
            val (trusted, other) = listOf("trusted", "other").map { name ->
                dir.resolve("$name.p12").also {
                    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
                    check(ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA",
                        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                        "-keystore", "$it", "-storepass", "changeit").start().waitFor() == 0)
                }
            }
            // Port 0 lets each server bind a free port, read back through port; the predicate
            // rejects recipients starting with "nobody@", which the recipients-rejected case
            // relies on.
            servers = listOf(SmtpSecurity.STARTTLS to trusted, SmtpSecurity.IMPLICIT_TLS to trusted,
                SmtpSecurity.STARTTLS to other).map { (security, keys) ->
                LocalSmtpServer(0, security, keys, "changeit", SENDER, PASSWORD, { !it.startsWith("nobody@") })
                    .apply { start() }
            }
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                Files.newInputStream(trusted).use { load(it, "changeit".toCharArray()) }
            }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            // Only the "trusted" certificate is trusted from here on, which is what makes the
            // untrusted server fail with a handshake error.
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
        }

        @AfterAll
        @JvmStatic
        fun stopServers() = servers.forEach { it.stop() }
    }

    /** Counts reads and keeps the last array it handed out. */
    class Secret(private val value: String? = PASSWORD) : SecretMaterialProvider {
        var reads = 0
        var last: ByteArray? = null
        /**
         * also runs when value is null, so reads counts every call; last holds the very array
         * handed out, so its later contents show whether the caller wiped it.
         */
        override fun readSecret() = value?.toByteArray().also { reads++; last = it }
    }

    private fun config(port: Int = startTls.port, security: SmtpSecurity = SmtpSecurity.STARTTLS) =
        SmtpMailConfiguration("localhost", port, security, SENDER, "Sender Name")

    private fun message(recipient: String = "rcpt@example.test", bodyHtml: String? = null) =
        SmtpMailMessage("key-1", recipient, "Subject", "Text body", bodyHtml)

    private fun send(
        configuration: SmtpMailConfiguration = config(),
        message: SmtpMailMessage = message(),
        secret: SecretMaterialProvider = Secret(),
        networkEnabled: Boolean = true
    ) = JakartaSmtpMailTransport(networkEnabled).send(configuration, secret, message)

    /**
     * single() fails the test unless exactly one message arrived since the last clear.
     */
    private fun received(server: LocalSmtpServer = startTls) =
        MimeMessage(Session.getInstance(Properties()), server.received.single().data.inputStream())

    private fun failed(error: String, retriable: Boolean) = SmtpSendResult.Failed(error, retriable)

    /** The MIME tree of a received part, as one line. */
    private fun shape(part: Part): String = when (val content = part.content) {
        is Multipart -> part.contentType.substringBefore(';') +
            (0 until content.count).joinToString(", ", "[", "]") { shape(content.getBodyPart(it)) }
        else -> listOfNotNull(part.contentType, part.disposition, part.fileName, content).joinToString(" ")
    }

    /**
     * The servers are shared across tests, so without this single() would see messages from
     * earlier tests.
     */
    @BeforeEach
    fun clearReceived() = servers.forEach { it.received.clear() }

    @Test
    fun `sends over STARTTLS with AUTH`() {
        assertTrue(send() is SmtpSendResult.Sent)
        val envelope = startTls.received.single()
        assertEquals(SENDER to "rcpt@example.test", envelope.from to envelope.recipient)
        assertEquals("Sender Name <$SENDER>", received().getHeader("From", null))
    }

    @Test
    fun `sends over implicit TLS`() {
        assertTrue(send(config(implicitTls.port, SmtpSecurity.IMPLICIT_TLS)) is SmtpSendResult.Sent)
        assertEquals("rcpt@example.test", implicitTls.received.single().recipient)
    }

    @Test
    fun `composes text, alternative and mixed messages`() {
        // With no HTML and no attachments the message is one text/plain UTF-8 part; the non-ASCII
        // subject and body check the encoding round trip.
        send(message = message().copy(subject = "Știri", bodyText = "Țară"))
        assertEquals("Știri" to "text/plain; charset=UTF-8 Țară", received().subject to shape(received()))

        // received() expects exactly one message, so each case in this test clears first.
        clearReceived()
        // A caller-supplied Message-ID header is kept instead of the one built from the message
        // key.
        send(message = message(bodyHtml = "<p>Html</p>").copy(headers = mapOf("Message-ID" to "<caller@example.test>")))
        val alternative = "multipart/alternative[text/plain; charset=UTF-8 Text body, text/html; charset=UTF-8 <p>Html</p>]"
        assertEquals("<caller@example.test>" to alternative, received().messageID to shape(received()))

        clearReceived()
        val page = SmtpMailAttachment("report.html", "text/html", "<h1>Report</h1>")
        // Adding an attachment wraps the alternative part in multipart/mixed, with the attachment
        // carrying its name both as content-type name and as filename.
        send(message = message(bodyHtml = "<p>Html</p>").copy(attachments = listOf(page)))
        assertEquals("multipart/mixed[$alternative, text/html; charset=UTF-8; name=report.html attachment " +
            "report.html <h1>Report</h1>]", shape(received()))
    }

    @Test
    fun `Message-ID is built from the message key and reported`() {
        // Built from the key "key-1" and the domain example.test, which sender and recipient share
        // here; the same value fills both fields of Sent.
        assertEquals(SmtpSendResult.Sent("<key-1@example.test>", "<key-1@example.test>"), send())
        assertEquals("<key-1@example.test>", received().getHeader("Message-ID", null))
    }

    @Test
    fun `bad input fails validation without connecting`() {
        val page = SmtpMailAttachment("report.html", "text/html", "<h1>Report</h1>")
        // Each pair differs from a valid send in one respect: blank host, port above 65535, bad
        // sender, blank display name, key with a space, recipient without a domain, overlong
        // subject, blank body, duplicate or mismatched attachment, bad header name, or CRLF in a
        // header value.
        listOf(
            config().copy(host = " ") to message(),
            config(port = 65536) to message(),
            config().copy(senderAddress = "not an address") to message(),
            config().copy(senderDisplayName = " ") to message(),
            config() to message().copy(messageKey = "bad key"),
            config() to message(recipient = "rcpt@"),
            config() to message().copy(subject = "s".repeat(999)),
            config() to message().copy(bodyText = " "),
            config() to message().copy(attachments = listOf(page, page)),
            config() to message().copy(attachments = listOf(page.copy(mimeType = "text/plain"))),
            config() to message().copy(headers = mapOf("Bad Name" to "value")),
            config() to message().copy(headers = mapOf("X-Note" to "a\r\nBcc: other@example.test"))
        ).forEach { (configuration, message) ->
            val secret = Secret()
            assertEquals(failed("smtp message validation failed", false), send(configuration, message, secret))
            // No reads shows that validation runs before the secret is touched.
            assertEquals(0, secret.reads)
        }
    }

    @Test
    fun `dry run validates but neither reads the secret nor sends`() {
        val secret = Secret()
        assertEquals(failed("network disabled (dry-run)", false), send(secret = secret, networkEnabled = false))
        // Validation is checked even in dry-run mode, and its failure takes precedence over the
        // dry-run result.
        assertEquals(failed("smtp message validation failed", false),
            send(config().copy(host = ""), secret = secret, networkEnabled = false))
        assertEquals(0, secret.reads)
    }

    @Test
    fun `missing secret fails and a read secret is zero-filled`() {
        // Both a null and an empty secret count as absent, and nothing reaches the server.
        listOf(Secret(null), Secret("")).forEach {
            assertEquals(failed("secret authority not present for $SENDER", false), send(secret = it))
        }
        assertTrue(startTls.received.isEmpty())
        val secret = Secret()
        assertTrue(send(secret = secret) is SmtpSendResult.Sent)
        assertTrue(secret.last!!.all { it == 0.toByte() })
    }

    @Test
    fun `failures are classified without their raw messages`() {
        assertEquals(failed("smtp send failed (recipients rejected)", false), send(message = message("nobody@example.test")))
        val wrong = Secret("wrong")
        assertEquals(failed("smtp auth rejected for $SENDER", false), send(secret = wrong))
        assertTrue(wrong.last!!.all { it == 0.toByte() })
        // The socket is closed on leaving use, so its port is almost certainly not listening when
        // the transport connects.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(failed("smtp connect failed: localhost:$closedPort", true), send(config(closedPort)))
        assertEquals(failed("smtp tls handshake failed", true), send(config(untrusted.port)))
        ServerSocket(0).use { socket ->
            thread { socket.accept().close() }
            assertEquals(failed("smtp error: MessagingException (message redacted)", true), send(config(socket.localPort)))
        }
        // None of the failing sends delivered anything to any server.
        assertTrue(servers.all { it.received.isEmpty() })
    }
}
