package dash

import kotlin.jvm.internal.Ref

interface DashManifestParser {

    /**
     * The refs are read on every call, so later changes to their element are picked up.
     * startNumber is always forced to 1.
     */
    class TemplateAttributeFilter(
        private val media: Ref.ObjectRef<String>,
        private val initialization: Ref.ObjectRef<String>): (String, String) -> String {

        override fun invoke(name: String, value: String): String {
            return when(name) {
                "initialization" -> initialization.element
                "media" -> media.element
                "startNumber" -> "1"
                else -> value
            }
        }
    }

    /**
     * When emptyMediaRange is true, mediaRange becomes an empty string. Other attributes pass
     * through unchanged.
     */
    class MediaAttributeFilter(
        private val media: Ref.ObjectRef<String>,
        private val emptyMediaRange: Boolean): (String, String) -> String {

        override fun invoke(name: String, value: String): String {
            return when(name) {
                "media" -> media.element
                "mediaRange"-> if (emptyMediaRange) "" else value
                else -> value
            }
        }
    }

    class SourceUrlAttributeFilter(
        private val sourceUrl: Ref.ObjectRef<String>,
        private val emptyMediaRange: Boolean): (String, String) -> String {

        override fun invoke(name: String, value: String): String {
            return when(name) {
                "sourceURL" -> sourceUrl.element
                "mediaRange"-> if (emptyMediaRange) "" else value
                else-> value
            }
        }
    }


}
