package app.shared.mail

/**
 * Furnizează materialul secret la momentul trimiterii.
 * Poate returna null; transportul verifică explicit null/gol.
 */
interface SecretMaterialProvider {
    /**
     * Called at most once per send. The transport zero-fills the returned array, so return a copy.
     */
    fun readSecret(): ByteArray?
}
