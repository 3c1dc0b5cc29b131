/*
 * Carries four plain strings, state, sessionState, iss and code, unvalidated.
 */
package vet.inpulse.core.client.apis.impl

data class AuthcodeParams(
    val state: String,
    val sessionState: String,
    val iss: String,
    val code: String
)
