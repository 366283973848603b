/*
 * Contract for sending one message with a given configuration and secret provider, returning an
 * SmtpSendResult.
 */
package app.shared.mail

interface SmtpMailTransport {
    fun send(
        configuration: SmtpMailConfiguration,
        secret: SecretMaterialProvider,
        message: SmtpMailMessage
    ): SmtpSendResult
}
