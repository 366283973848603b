package app.shared.mail

/**
 * Sealed, so a when over Sent and Failed needs no else.
 */
sealed interface SmtpSendResult {
    data class Sent(
        val providerMessageId: String,
        val threadId: String
    ) : SmtpSendResult

    data class Failed(
        val reason: String,
        val retryable: Boolean
    ) : SmtpSendResult
}
