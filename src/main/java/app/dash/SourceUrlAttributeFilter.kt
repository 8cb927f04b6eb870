package app.dash

import kotlin.jvm.internal.Ref

/**
 * Replaces the "sourceURL" attribute and, if requested, blanks the "mediaRange" attribute.
 */
internal class SourceUrlAttributeFilter(
    private val sourceUrl: Ref.ObjectRef<String>,
    private val blankMediaRange: Boolean,
) : (String, String) -> String {
    /**
     * sourceUrl.element is read on each call, so later changes to the shared Ref take effect.
     */
    override fun invoke(name: String, value: String): String {
        return when (name) {
            "sourceURL" -> sourceUrl.element
            "mediaRange" -> if (blankMediaRange) "" else value
            else -> value
        }
    }
}
