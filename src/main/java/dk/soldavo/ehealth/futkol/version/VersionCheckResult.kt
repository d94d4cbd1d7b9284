/*
 * Possible outcomes of VersionAuthenticator.checkVersion; one is returned per check.
 */
package dk.soldavo.ehealth.futkol.version

public enum class VersionCheckResult {
    OK, OlderThanMinimum, OlderThanRecommendedMinimum, Blacklisted
}
