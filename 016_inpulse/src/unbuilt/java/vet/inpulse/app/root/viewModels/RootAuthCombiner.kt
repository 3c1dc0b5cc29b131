/*
 * Combines an Authentication with the chosen access option into the single AuthForRootViewModel
 * value that RootAuthChangeCollector consumes. Only a valid authentication produces ValidAuth;
 * every other kind becomes null, while the chosen option is passed through unchanged.
 */
package vet.inpulse.app.root.viewModels

import kotlin.uuid.ExperimentalUuidApi
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.shared.auth.toAccessOption
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.utils.toUuid

internal class RootAuthCombiner {
    @OptIn(ExperimentalUuidApi::class)
    operator fun invoke(au: Authentication, ap: AccessOption?): AuthForRootViewModel =
        AuthForRootViewModel(
            when (au) {
                is Authentication.Valid -> ValidAuth(
                    userId = au.id.toUuid(),
                    name = au.name,
                    username = au.username,
                    avatarUrl = au.avatarUrl,
                    accessOptions = buildList {
                        // Organizations come first in their original order, and telemedicine
                        // centers add at most one TelemedicineCenter entry at the end; for
                        // example, two orgs and three centers give three options.
                        addAll(au.orgs.map { it.toAccessOption() })
                        if (au.telemedicineCenters.isNotEmpty()) {
                            add(AccessOption.TelemedicineCenter)
                        }
                    },
                )
                else -> null
            },
            ap,
        )
}
