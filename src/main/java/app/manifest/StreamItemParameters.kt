/*
 * An immutable key for a segment: its index, its uuid and three flags. The uuid must not be empty.
 * equals and hashCode both use all five fields, so equal parameters hash alike and can be used as
 * map or set keys.
 */
package app.manifest

class StreamItemParameters(
    val index: Int,
    val uuid: String,
    val encryption: Boolean,
    val video: Boolean,
    val mediaInitializationSection: Boolean,
) {
    init {
        require(uuid.isNotEmpty()) { "Uuid is required not empty" }
    }
    override fun toString(): String {
        return "StreamItemParameters(uuid=$uuid, index=$index, encryption=$encryption, video=$video, mediaInitializationSection=$mediaInitializationSection)"
    }

    /**
     * Starts from the uuid hash and folds in each field with factor 31, with each boolean counted
     * as 1 or 0.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + index.hashCode()
        result = 31 * result + (if (encryption) 1 else 0)
        result = 31 * result + (if (video) 1 else 0)
        result = 31 * result + (if (mediaInitializationSection) 1 else 0)
        return result
    }

    /**
     * Checks the same five fields as hashCode, returning false at the first one that differs.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other !is StreamItemParameters) {
            false
        } else if (uuid != other.uuid) {
            false
        } else if (index != other.index) {
            false
        } else if (encryption != other.encryption) {
            false
        } else if (video != other.video) {
            false
        } else if (mediaInitializationSection != other.mediaInitializationSection) {
            false
        } else {
            true
        }
    }
}
