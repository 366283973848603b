/*
 * Sends one email over SMTP through Jakarta Mail and reports the outcome as a sent or failed
 * result instead of throwing. send checks the configuration and message with validate, then stops
 * early on dry-run or a missing secret. Otherwise it builds a fresh session with newSession,
 * assembles the MIME message with composeMessage and hands it to Transport.send. Any exception
 * from those steps is mapped by classifyFailure to a short message and a retriable flag. The
 * password bytes are read only after the early checks and are zeroed in a finally block once
 * sending ends.
 */
package app.shared.mail

import jakarta.mail.AuthenticationFailedException
import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.PasswordAuthentication
import jakarta.mail.SendFailedException
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart

import java.net.ConnectException
import java.util.Properties

import javax.net.ssl.SSLException

/**
 * Transport SMTP bazat pe Jakarta Mail.
 *
 * Securitate:
 *   - Parolă doar în memorie, `ByteArray`, zero-fill în `finally`.
 *   - STARTTLS obligatoriu (mail.smtp.starttls.required=true).
 *   - Sesiune izolată pe apel (fără Session.getDefaultInstance).
 *   - mail.debug dezactivat.
 *   - Erori redactate: clasa excepției + flag retriable, fără mesaj brut.
 */
class JakartaSmtpMailTransport(
    private val networkEnabled: Boolean = true
) : SmtpMailTransport {

    /**
     * Order matters here: validation runs before the dry-run check, so a disabled network still
     * rejects bad input, and the secret is read only once both checks pass.
     */
    override fun send(
        configuration: SmtpMailConfiguration,
        secret: SecretMaterialProvider,
        message: SmtpMailMessage
    ): SmtpSendResult {
        try {
            validate(configuration, message)
        } catch (e: Throwable) {
            // Every validation error, whether from require or from a strict address parse, becomes
            // this one non-retriable result, and the specific reason is dropped.
            return SmtpSendResult.Failed(
                userSafeCommunicationError = "smtp message validation failed",
                retriable = false
            )
        }

        if (!networkEnabled) {
            return SmtpSendResult.Failed(
                userSafeCommunicationError = "network disabled (dry-run)",
                retriable = false
            )
        }

        // SecretMaterialProvider poate returna null sau un secret gol;
        // transportul respinge explicit, nu aruncă NPE.
        val passwordBytes = secret.readSecret()?.takeIf { it.isNotEmpty() }
        if (passwordBytes == null) {
            return SmtpSendResult.Failed(
                userSafeCommunicationError = "secret authority not present for ${configuration.senderAddress}",
                retriable = false
            )
        }

        try {
            // The session's authenticator reads passwordBytes only during Transport.send, so
            // sending must finish inside this try, before the finally zeroes the array.
            val session = newSession(configuration, passwordBytes)
            val mimeMessage = composeMessage(configuration, message, session)

            Transport.send(mimeMessage)

            // messageID citit după send; fallback determinist pe messageKey.
            val messageId = mimeMessage.messageID ?: "<${message.messageKey}@${senderDomain(configuration.senderAddress)}>"
            // These are read after send, from the Message-ID that went out with the message.
            val internetMessageId = mimeMessage.getHeader("Message-ID", null) ?: messageId

            return SmtpSendResult.Sent(
                providerMessageId = messageId,
                internetMessageId = internetMessageId
            )
        } catch (t: Throwable) {
            return classifyFailure(configuration, t)
        } finally {
            passwordBytes.fill(0)
        }
    }

    /**
     * Chooses the body shape from the content. Plain text alone gives a single text/plain body,
     * and adding HTML gives multipart/alternative with text first and HTML last. Any attachment
     * wraps that alternative as the first part of multipart/mixed, and with an attachment but no
     * HTML the alternative holds only the text part.
     */
    internal fun composeMessage(
        configuration: SmtpMailConfiguration,
        message: SmtpMailMessage,
        session: Session
    ): MimeMessage {
        // Saving would replace the Message-ID set below with a generated one, so it is kept.
        val mimeMessage = object : MimeMessage(session) {
            override fun updateMessageID() {}
        }
        mimeMessage.setFrom(
            InternetAddress(configuration.senderAddress, configuration.senderDisplayName)
        )
        mimeMessage.setRecipient(
            Message.RecipientType.TO,
            InternetAddress(message.recipient)
        )
        mimeMessage.setSubject(message.subject, Charsets.UTF_8.name())

        val alternative = MimeMultipart("alternative")
        alternative.addBodyPart(MimeBodyPart().apply {
            setText(message.bodyText, Charsets.UTF_8.name())
        })
        message.bodyHtml?.let { html ->
            alternative.addBodyPart(MimeBodyPart().apply {
                setContent(html, "text/html; charset=UTF-8")
            })
        }
        if (message.attachments.isEmpty()) {
            if (message.bodyHtml == null) {
                mimeMessage.setText(message.bodyText, Charsets.UTF_8.name())
            } else {
                mimeMessage.setContent(alternative)
            }
        } else {
            val mixed = MimeMultipart("mixed")
            mixed.addBodyPart(MimeBodyPart().apply { setContent(alternative) })
            message.attachments.forEach { attachment ->
                mixed.addBodyPart(MimeBodyPart().apply {
                    // The MIME type and the UTF-8 charset are joined into one content type, and
                    // since validate allows only text/html this always gives text/html;
                    // charset=UTF-8.
                    setContent(attachment.content, "${attachment.mimeType}; charset=UTF-8")
                    fileName = attachment.filename
                    disposition = "attachment"
                })
            }
            mimeMessage.setContent(mixed)
        }

        // Message-ID determinist bazat pe messageKey.
        mimeMessage.setHeader(
            "Message-ID",
            "<${message.messageKey}@${senderDomain(configuration.senderAddress)}>"
        )

        // Caller headers are applied last and setHeader replaces a header of the same name, so a
        // caller header named Message-ID overrides the deterministic value set above.
        message.headers.forEach { (name, value) ->
            mimeMessage.setHeader(name, value)
        }

        return mimeMessage
    }

    /**
     * Builds a new Session on every call from these properties, so no settings or authenticator
     * are shared between sends.
     */
    private fun newSession(
        configuration: SmtpMailConfiguration,
        passwordBytes: ByteArray
    ): Session {
        val properties = Properties().apply {
            setProperty("mail.smtp.host", configuration.host)
            setProperty("mail.smtp.port", configuration.port.toString())
            setProperty("mail.smtp.auth", "true")
            setProperty("mail.smtp.starttls.enable", "true")
            setProperty("mail.smtp.starttls.required", "true")
            // IMPLICIT_TLS opens the socket with SSL from the start through the SSL socket factory
            // on the configured port, while STARTTLS only pins the upgraded connection to TLSv1.2.
            when (configuration.security) {
                SmtpSecurity.IMPLICIT_TLS -> {
                    setProperty("mail.smtp.ssl.enable", "true")
                    setProperty("mail.smtp.ssl.protocols", "TLSv1.2")
                    setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory")
                    setProperty("mail.smtp.socketFactory.port", configuration.port.toString())
                }
                SmtpSecurity.STARTTLS -> {
                    setProperty("mail.smtp.ssl.protocols", "TLSv1.2")
                }
            }
            // Timeout-uri explicite.
            setProperty("mail.smtp.timeout", "30000")
            // All three limits are in milliseconds, so connect, read and write each give up after
            // 30 seconds.
            setProperty("mail.smtp.connectiontimeout", "30000")
            setProperty("mail.smtp.writetimeout", "30000")
            setProperty("mail.debug", "false")
        }
        // The password string is built only when the server asks for authentication, from whatever
        // bytes the array holds at that moment.
        return Session.getInstance(properties, object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                // PasswordAuthentication cere String; această copie nu poate fi ștearsă.
                return PasswordAuthentication(
                    configuration.senderAddress,
                    String(passwordBytes, Charsets.UTF_8)
                )
            }
        })
    }

    /**
     * Throws on the first broken rule, and send turns any throw into a failure; the strict
     * InternetAddress constructor throws on a malformed sender or recipient.
     */
    private fun validate(configuration: SmtpMailConfiguration, message: SmtpMailMessage) {
        require(configuration.host.isNotBlank()) { "SMTP host is required" }
        require(configuration.port in 1..65535) { "SMTP port is invalid" }
        InternetAddress(configuration.senderAddress, true)
        require(configuration.senderDisplayName.isNotBlank()) { "SMTP sender display name is required" }
        require(message.messageKey.matches(MESSAGE_KEY)) { "SMTP message key is invalid" }
        InternetAddress(message.recipient, true)
        // Caps the subject at 998 characters, the header line limit of RFC 5322.
        require(message.subject.isNotBlank() && message.subject.length <= 998) { "SMTP subject is invalid" }
        require(message.bodyText.isNotBlank()) { "SMTP text body is required" }
        // Allows at most one attachment, and each must have an allowed filename, be text/html, and
        // hold non-blank content of no more than 200,000 characters.
        require(message.attachments.size <= 1 && message.attachments.all { attachment ->
            attachment.filename.matches(ATTACHMENT_FILENAME) &&
                attachment.mimeType == "text/html" &&
                attachment.content.isNotBlank() &&
                attachment.content.length <= 200_000
        }) { "SMTP attachment is invalid" }
        require(message.headers.keys.all { HEADER_NAME.matches(it) }) { "SMTP header name is invalid" }
        // Rejecting CR and LF stops a value from ending its header line and starting another.
        require(message.headers.values.none { '\r' in it || '\n' in it }) { "SMTP header value is invalid" }
    }

    /**
     * Inspects the wrapped cause when there is one, and otherwise the exception itself, so a
     * MessagingException wrapping a ConnectException gives the retriable connect message.
     * Unrecognised cases default to retriable and name the outer exception's class, never its
     * message.
     */
    private fun classifyFailure(
        configuration: SmtpMailConfiguration,
        failure: Throwable
    ): SmtpSendResult.Failed = when (failure.cause ?: failure) {
        is SendFailedException ->
            SmtpSendResult.Failed(
                userSafeCommunicationError = "smtp send failed (recipients rejected)",
                retriable = false
            )
        is AuthenticationFailedException ->
            SmtpSendResult.Failed(
                userSafeCommunicationError = "smtp auth rejected for ${configuration.senderAddress}",
                retriable = false
            )
        is ConnectException ->
            SmtpSendResult.Failed(
                userSafeCommunicationError = "smtp connect failed: ${configuration.host}:${configuration.port}",
                retriable = true
            )
        is SSLException ->
            SmtpSendResult.Failed(
                userSafeCommunicationError = "smtp tls handshake failed",
                retriable = true
            )
        else ->
            SmtpSendResult.Failed(
                userSafeCommunicationError = "smtp error: ${failure::class.java.simpleName} (message redacted)",
                retriable = true
            )
    }

    private fun senderDomain(address: String): String =
        address.substringAfter('@')

    private companion object {
        // Keys become the local part of the Message-ID, so they are limited to letters, digits,
        // dot, underscore and hyphen, from 1 to 180 characters.
        val MESSAGE_KEY = Regex("[A-Za-z0-9._-]{1,180}")
        val HEADER_NAME = Regex("[A-Za-z0-9-]{1,80}")
        // Attachment filenames use the same character set, from 1 to 128 characters.
        val ATTACHMENT_FILENAME = Regex("[A-Za-z0-9._-]{1,128}")
    }
}
