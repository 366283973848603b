/*
 * Holds one email attachment as a filename, a MIME type and text content.
 */
package app.shared.mail

data class SmtpMailAttachment(val filename: String, val mimeType: String, val content: String)
