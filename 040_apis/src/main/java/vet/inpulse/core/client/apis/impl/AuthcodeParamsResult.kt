/*
 * Serializable pair of state and verifier strings, with no checks.
 */
package vet.inpulse.core.client.apis.impl

import kotlinx.serialization.Serializable

@Serializable
data class AuthcodeParamsResult(
    val state: String,
    val verifier: String
)
