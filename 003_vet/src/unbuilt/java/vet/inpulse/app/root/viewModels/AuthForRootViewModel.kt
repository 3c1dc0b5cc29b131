package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.auth.AccessOption

/**
 * Pairs an optional ValidAuth with an optional AccessOption, and either one may be null.
 */
data class AuthForRootViewModel(
    val validAuth: ValidAuth?,
    val accessOption: AccessOption?,
)
