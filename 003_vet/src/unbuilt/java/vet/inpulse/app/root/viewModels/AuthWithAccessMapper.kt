/*
 * Combines an authentication state and the current access option into the root view model's input.
 * Only a valid authentication produces user details; any other state gives a null validAuth, and
 * the access option passes through unchanged either way.
 */
package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.toAccessOption
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.utils.toUuid

class AuthWithAccessMapper() : suspend (Authentication, AccessOption?) -> AuthForRootViewModel {
    override suspend operator fun invoke(
        auth: Authentication,
        access: AccessOption?,
    ): AuthForRootViewModel {
        return AuthForRootViewModel(
            validAuth = when (auth) {
                is Authentication.Valid -> {
                    ValidAuth(
                        userId = auth.id.toUuid(),
                        name = auth.name,
                        username = auth.username,
                        avatarUrl = auth.avatarUrl,
                        accessOptions = buildList {
                            addAll(
                                auth.orgs.map { it.toAccessOption() }
                            )
                            if (auth.telemedicineCenters.isNotEmpty()) {
                                add(AccessOption.TelemedicineCenter)
                            }
                        }
                    )
                }
                else -> null
            },
            accessOption = access
        )
    }
}
