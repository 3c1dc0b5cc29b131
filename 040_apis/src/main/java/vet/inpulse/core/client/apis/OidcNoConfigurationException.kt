/*
 * Exception that wraps a required cause under one fixed message about OIDC not being configured.
 */
package vet.inpulse.core.client.apis

class OidcNoConfigurationException(cause: Throwable) : Exception("OIDC is not configured for this application", cause)
