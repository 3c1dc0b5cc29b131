/*
 * Holds the backend endpoint URLs, each defaulting to a subdomain or path of the domain under its
 * scheme. Later defaults read earlier parameters, so the parameter order matters.
 */
package vet.inpulse.app

import kotlinx.serialization.Serializable

@Serializable
data class BackendConfig private constructor(
    val domain: String,
    val scheme: String = getDefaultScheme(domain),
    val incloudApiUrl: String = "$scheme://$domain/",
    val datasyncApiUrl: String = "$scheme://datasync.$domain/",
    val pdfGeneratorApiUrl: String = "$scheme://datasync.$domain/api/pdf/",
    val objectStorageUrl: String = getDefaultObjectStorageUrl(scheme, domain),
    val analyticsBaseUrl: String = "$scheme://analytics.$domain/v1/",
    val ecgReportBuilderUrl: String = "$scheme://reportbuilder.$domain/",
    val authIssuer: String = "$scheme://auth.$domain/realms/inpulse"
) {
    companion object {
        fun createForDomain(domain: String): BackendConfig = BackendConfig(domain)
    }
}
