/*
 * Exception carrying a caller-supplied message and an optional cause that defaults to null.
 */
package vet.inpulse.core.client.apis

class OidcNotAuthorizedException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
