package app.manifest

class CachedManifest(
    manifestURL: String,
    cacheManagerInstanceId: String
) : StreamItem(manifestURL) {
    var active = true
    /**
     * True for an HLS source, false for DASH (set with config.isHls when the manifest is fetched).
     */
    var isHls = false

    /**
     * Binds this manifest to the given cache manager instance at construction.
     */
    init {
        localPath = cacheManagerInstanceId
    }
}
