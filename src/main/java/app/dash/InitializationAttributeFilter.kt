/*
 * Attribute rewrite function that maps an attribute name and value to the value to keep.
 */
package app.dash

import kotlin.jvm.internal.Ref

/**
 * Replaces the "media" and "initialization" attributes and resets "startNumber" to 1.
 */
internal class InitializationAttributeFilter(
    private val media: Ref.ObjectRef<String>,
    private val initialization: Ref.ObjectRef<String>,
) : (String, String) -> String {

    /**
     * Reads both refs on each call, so later changes to them take effect; unrelated names keep
     * their value.
     */
    override fun invoke(name: String, value: String): String {
        return when (name) {
            "startNumber" -> "1"
            "media" -> media.element
            "initialization" -> initialization.element
            else -> value
        }
    }
}
