/*
 * Derives default backend URLs from a domain. Domains containing the local development hosts get
 * http and an extra path on the object storage host, while all others get https.
 */
@file:JvmName("BackendConfigKt")

package vet.inpulse.app

const val DOMAIN_PRODUCTION = "backend.example"

const val DOMAIN_STAGING = "staging.backend.example"

const val DOMAIN_LOCALTEST = "localtest.me"

// Local development hosts are served over plain http.
internal fun getDefaultScheme(domain: String): String = if (domain.containsAnyOfThese(DOMAIN_LOCALTEST, "localhost", "lab.example")) {
    "http"
} else {
    "https"
}

/**
 * Case-insensitive substring match, so "API.LOCALHOST:8080" counts as a match.
 */
private fun String.containsAnyOfThese(vararg args: String): Boolean {
    return args.any {
        this.contains(it, ignoreCase = true)
    }
}

internal fun getDefaultObjectStorageUrl(scheme: String, domain: String): String {
    val url = buildString {
        append("$scheme://spaces.$domain")
        if (domain.containsAnyOfThese(DOMAIN_LOCALTEST, "localhost", "lab.example")) {
            append("/inpulse")
        }
    }
    return url
}
