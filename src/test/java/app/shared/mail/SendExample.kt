package app.shared.mail

/**
 * Example: sends one message (text and HTML) and prints the SmtpSendResult.
 * Arguments: host, port, STARTTLS or IMPLICIT_TLS, sender address, recipient.
 * The password comes from the environment variable SMTP_PASSWORD.
 */
fun main(args: Array<String>) {
    val configuration = SmtpMailConfiguration(
        host = args[0],
        port = args[1].toInt(),
        security = SmtpSecurity.valueOf(args[2]),
        senderAddress = args[3],
        senderDisplayName = "Example Sender"
    )
    val secret = object : SecretMaterialProvider {
        override fun readSecret(): ByteArray? = System.getenv("SMTP_PASSWORD")?.toByteArray()
    }
    val message = SmtpMailMessage(
        messageKey = "example-${System.currentTimeMillis()}",
        recipient = args[4],
        subject = "Hello from app.shared.mail",
        bodyText = "Hello, this is the text body.",
        bodyHtml = "<p>Hello, this is the <b>HTML</b> body.</p>"
    )
    println(JakartaSmtpMailTransport().send(configuration, secret, message))
}
