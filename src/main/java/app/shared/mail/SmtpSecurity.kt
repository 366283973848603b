/*
 * Two-valued choice of connection security, carried in SmtpMailConfiguration.security.
 */
package app.shared.mail

enum class SmtpSecurity {
    IMPLICIT_TLS,
    STARTTLS
}
