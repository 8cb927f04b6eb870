package app.dash

/**
 * Replaces the value of the "id" attribute with the representation's uuid.
 */
internal class UuidAttributeFilter(private val representation: DashRepresentation)
    : (String, String) -> String {
    /**
     * Only "id" is replaced. Every other attribute passes through unchanged.
     */
    override fun invoke(name: String, value: String): String {
        return when (name) {
            "id" -> representation.uuid
            else -> value
        }
    }
}
