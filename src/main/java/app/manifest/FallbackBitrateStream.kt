package app.manifest

class FallbackBitrateStream(
    sourceUrl: String,
    basePathURL: String
) : AttributeBitrateStream(sourceUrl, "", emptyMap(), basePathURL) {
    private val tags: List<String> = emptyList()
    private var markedReady = true

    /**
     * Starts inline (its content is local: the cache refuses to download it), valid (released, so
     * it is served without a download step) and ready.
     */
    init {
        markFailed()
        markReleased()
    }

    override fun getTags(): List<String> {
        return tags
    }

    override fun isReady(): Boolean {
        return markedReady
    }

    override fun markReady() {
        markedReady = true
    }

    /**
     * Always reports Long.MAX_VALUE, so it compares higher than any parsed bandwidth.
     */
    override fun parseBandwidth(): Long {
        return Long.MAX_VALUE
    }

    override fun parseCodecs(): String {
        return "unknown"
    }
}
