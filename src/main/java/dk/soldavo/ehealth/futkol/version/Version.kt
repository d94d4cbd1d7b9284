/*
 * Parses a version string into integer major, minor and patch parts and compares two versions part
 * by part, major first.
 */
package dk.soldavo.ehealth.futkol.version

internal class Version(input: String) {
    var major: Int
    var minor: Int
    var patch: Int

    init {
        // For example "v1.4.2-rc1" becomes "1.4.2"; fewer than three parts or a non-numeric part
        // throws, and parts past the third are ignored.
        val version = extractVersion(input).split('.')
        major = version[0].toInt()
        minor = version[1].toInt()
        patch = version[2].toInt()
    }

    fun isNewerThanOrEqual(version: Version): Boolean {
        if (major > version.major) return true
        if (major < version.major) return false
        if (minor > version.minor) return true
        if (minor < version.minor) return false
        return patch >= version.patch
    }

    private fun extractVersion(versionOrg: String): String {
        var version = versionOrg
        if (version[0] == 'v') version = version.substring(1)
        if (version.contains('-')) version = version.substring(0, version.indexOf('-'))
        return version
    }

    fun asVersion(): String {
        return "$major.$minor.$patch"
    }
}
