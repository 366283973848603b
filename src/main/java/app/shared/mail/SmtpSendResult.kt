/*
 * Closed set of send outcomes: Sent carries two message identifiers, and Failed carries an error
 * text and a retriable flag.
 */
package app.shared.mail

sealed interface SmtpSendResult {
    data class Sent(
        val providerMessageId: String,
        val internetMessageId: String
    ) : SmtpSendResult

    data class Failed(
        val userSafeCommunicationError: String,
        val retriable: Boolean
    ) : SmtpSendResult
}
