package app.manifest

class FallbackBitrateStream(
    sourceUrl: String,
    basePathURL: String
) : AttributeBitrateStream(sourceUrl, "", emptyMap(), basePathURL) {
    private val tags: List<String> = emptyList()
    private var markedReady = true

    /**
     * Starts with its local path set, valid and ready, so it needs no download step.
     */
    init {
        setLocalPath()
        setValid()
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
