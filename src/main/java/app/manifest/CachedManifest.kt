package app.manifest

class CachedManifest(
    manifestURL: String,
    cacheManagerInstanceId: String
) : StreamItem(manifestURL) {
    var active = true

    /**
     * Binds this manifest to the given cache manager instance at construction.
     */
    init {
        setCacheManagerInstanceId(cacheManagerInstanceId)
    }
}
