package manifest

/**
 * Collects together parameters that have been logically parsed out of a video player
 * request URL.
 *
 * @param uuid The UUID of the stream content that was requested.
 * @param index The segment index requested.
 * @param encryption True if the segment requested is part of the Encryption (KEY)
 * @param video True if the segment requested is a video segment, otherwise false
 *        indicates it is an audio segment.
 * @param mediaInitializationSection True if the segment requested is part of the media initialization section
 */
internal data class StreamItemParameters(val uuid: String, val index: Int, val encryption: Boolean, val video: Boolean, val mediaInitializationSection: Boolean) {
    init {
        // An empty uuid fails construction with IllegalArgumentException, so every instance
        // carries a non-empty id to match against stream items.
        require(uuid.isNotEmpty()) { "Uuid is required not empty" }
    }
}
