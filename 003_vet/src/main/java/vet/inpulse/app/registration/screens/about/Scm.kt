package vet.inpulse.app.registration.screens.about

import kotlinx.serialization.Serializable

/**
 * Source repository of a library, as given in the artifacts file.
 */
@Serializable
data class Scm(val url: String)
