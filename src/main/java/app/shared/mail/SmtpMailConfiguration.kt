/*
 * Groups the server host, port, security mode and sender identity that SmtpMailTransport.send
 * receives.
 */
package app.shared.mail

data class SmtpMailConfiguration(
    val host: String,
    val port: Int,
    val security: SmtpSecurity,
    val senderAddress: String,
    val senderDisplayName: String
)
