/*
 * Derives every backend endpoint URL from one domain, with each default built from the scheme and
 * domain declared before it.
 */
package vet.inpulse.app

import kotlinx.serialization.Serializable

/**
 * When decoding, fields absent from the input fall back to these same derived defaults.
 */
@Serializable
data class BackendConfig private constructor(
    val domain: String,
    val scheme: String = getDefaultScheme(domain),
    val incloudApiUrl: String = "$scheme://$domain/",
    val datasyncApiUrl: String = "$scheme://datasync.$domain/",
    val pdfGeneratorApiUrl: String = "$scheme://datasync.$domain/api/pdf/",
    val objectStorageUrl: String = getDefaultObjectStorageUrl(scheme, domain),
    val analyticsBaseUrl: String = "$scheme://analytics.$domain/v1/",
    val reportBuilderUrl: String = "$scheme://reportbuilder.$domain/",
    val authIssuer: String = "$scheme://auth.$domain/realms/inpulse",
    val notifierBaseUrl: String = "$scheme://$domain/notifier",
    val chatApiUrl: String = "https://chat.stream-io-api.com"
) {
    companion object {
        fun createForDomain(domain: String) = BackendConfig(domain = domain)
    }
}
