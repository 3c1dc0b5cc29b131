/*
 * Maps a publish-type string to one of three channels, each holding a fixed CDN base URL.
 */
package vet.inpulse.app.channel

/**
 * CDN base URLs for each distribution channel.
 */
enum class DistributionChannel(val cdnUrl: String) {
    PRODUCTION("https://cdn.example/one"),
    BETA("https://cdn.example/one-beta"),
    EXTRA("https://cdn.example/one-extra");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Beta" or " beta" returns null rather than
         * falling back to a default channel.
         */
        fun fromPublishType(publishType: String): DistributionChannel? = when (publishType) {
            "production" -> PRODUCTION
            "beta" -> BETA
            "extra" -> EXTRA
            else -> null
        }
    }
}
