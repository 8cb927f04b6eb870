// Stand-in for the maker's ManifestType (com.briridor.common.manifeststream), which is not available here.
package com.briridor.common.manifeststream

enum class ManifestType {
    ManifestTypeMaster, ManifestTypeBitrate, ManifestTypeAudio, ManifestTypeCC, HlsManifestTypeIframe, ManifestTypeApplication
}
