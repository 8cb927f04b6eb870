package app.dash

import kotlin.jvm.internal.Ref

/**
 * Replaces the "media" attribute and, if requested, blanks the "mediaRange" attribute.
 */
internal class MediaAttributeFilter(
    private val media: Ref.ObjectRef<String>,
    private val blankMediaRange: Boolean,
) : (String, String) -> String {
    /**
     * media.element is read on each call, so later changes to the shared Ref take effect.
     */
    override fun invoke(name: String, value: String): String {
        return when (name) {
            "media" -> media.element
            "mediaRange" -> if (blankMediaRange) "" else value
            else -> value
        }
    }
}
