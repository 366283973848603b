/*
 * Describes one outgoing mail. Headers and attachments default to empty, and bodyHtml may be null.
 */
package app.shared.mail

data class SmtpMailMessage(
    val messageKey: String,
    val recipient: String,
    val subject: String,
    val bodyText: String,
    val bodyHtml: String?,
    val headers: Map<String, String> = emptyMap(),
    val attachments: List<SmtpMailAttachment> = emptyList()
)
