/*
 * Stand-in for the user's SMTP provider, for the tests and the example; not part of the library.
 * A real subethasmtp server on loopback: STARTTLS required (or TLS from connect), AUTH required
 * and accepted only for one user and password, keys from a PKCS12 key store made with keytool.
 */
package app.shared.mail

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory
import org.subethamail.smtp.auth.LoginFailedException
import org.subethamail.smtp.helper.SimpleMessageListener
import org.subethamail.smtp.server.SMTPServer

data class ReceivedMessage(val from: String, val recipient: String, val data: ByteArray)

class LocalSmtpServer(
    port: Int,
    security: SmtpSecurity,
    keyStore: Path,
    storePassword: String,
    user: String,
    password: String,
    acceptsRecipient: (String) -> Boolean = { true },
    onMessage: (ReceivedMessage) -> Unit = {}
) {
    val received = CopyOnWriteArrayList<ReceivedMessage>()

    private val server: SMTPServer

    init {
        val keys = KeyStore.getInstance("PKCS12").apply {
            Files.newInputStream(keyStore).use { load(it, storePassword.toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, storePassword.toCharArray()) }.keyManagers, null, null)
        }
        val builder = SMTPServer.port(port)
            .requireAuth()
            .authenticationHandlerFactory(EasyAuthenticationHandlerFactory { name, secret, _ ->
                if (name != user || secret != password) throw LoginFailedException()
            })
            .simpleMessageListener(object : SimpleMessageListener {
                override fun accept(from: String, recipient: String) = acceptsRecipient(recipient)

                override fun deliver(from: String, recipient: String, data: InputStream) {
                    val message = ReceivedMessage(from, recipient, data.readBytes())
                    received.add(message)
                    onMessage(message)
                }
            })
        server = when (security) {
            SmtpSecurity.STARTTLS -> builder.enableTLS().requireTLS().startTlsSocketFactory(tls)
            SmtpSecurity.IMPLICIT_TLS -> builder.serverSocketFactory(tls)
        }.build()
    }

    val port: Int get() = server.portAllocated

    fun start() = server.start()

    fun stop() = server.stop()
}

/** Arguments: port, STARTTLS or IMPLICIT_TLS, key store, its password, user, user's password. */
fun main(args: Array<String>) {
    LocalSmtpServer(
        args[0].toInt(), SmtpSecurity.valueOf(args[1]), Path.of(args[2]), args[3], args[4], args[5],
        onMessage = { println("MAIL FROM:<${it.from}> RCPT TO:<${it.recipient}>\n${String(it.data)}") }
    ).start()
    println("SMTP server listening on port ${args[0]}")
}
