/*
 * Reacts to each combined authentication and access-option update for the root screen by first
 * switching the database to the selected organization. Only if that switch succeeds does it update
 * analytics, derive the new RootViewState and possibly start sync; a failed switch logs, notifies
 * and falls back to the anonymous state. Whenever the user is authenticated, a token refresh is
 * launched on the supplied scope regardless of the database outcome. It reads and writes view
 * model members directly, including the shared view state flow.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.uuid.ExperimentalUuidApi
import vet.inpulse.analytics.Analytics
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.shared.utils.toUuidOrNull

@OptIn(ExperimentalUuidApi::class) internal class RootAuthChangeCollector(
    private val viewModel: RootViewModel,
    private val scope: CoroutineScope
) : FlowCollector<AuthForRootViewModel> {
    override suspend fun emit(model: AuthForRootViewModel) {
        val (validAuth, accessOption) = model
        viewModel.logger.d { "auth has changed: auth: $validAuth, accessOption: $accessOption" }

        // orgId is null when no option is chosen, when the option is not an organization, or when
        // its id does not parse as a UUID; changeOrganization then receives null.
        val orgId = (accessOption as? AccessOption.Organization)?.id?.toUuidOrNull()
        val databaseChange = viewModel.database
            .changeOrganization(orgId)

        if (databaseChange.isSuccess) {
            Analytics.instance().apply {
                setUser(validAuth?.userId.toString(), validAuth?.name, validAuth?.username)
                // Without an organization the analytics group is set to an empty string.
                setGroup(orgId?.toString() ?: "")
            }
            viewModel._viewState.update {
                when {
                    validAuth == null -> RootViewState.Anonymous
                    // The branches are checked in order, so an authenticated user with an empty
                    // option list gets NoAccessOptions even if an access option is set.
                    validAuth.accessOptions.isEmpty() -> RootViewState.Authenticated
                        .NoAccessOptions(validAuth.name, validAuth.username)
                    accessOption == null -> when {
                        // A single access option is selected automatically
                        validAuth.accessOptions.size == 1 -> {
                            viewModel.changeAccess(validAuth.accessOptions.first())
                            // Returning the current state keeps the previous view unchanged
                            // instead of showing SelectAccess for a single option.
                            it
                        }
                        else -> RootViewState.Authenticated.SelectAccess(
                            name = validAuth.name,
                            username = validAuth.username,
                            accessOptions = validAuth.accessOptions,
                        )
                    }
                    else -> RootViewState.Authenticated.AccessSelected(
                        name = validAuth.name,
                        username = validAuth.username,
                        avatarUrl = validAuth.avatarUrl,
                        accessOptions = validAuth.accessOptions,
                        chosenAccessOption = accessOption,
                    )
                }
            }

            // Sync starts only when the chosen option yields an organization id.
            if (orgId != null) {
                viewModel.syncStarter.startSync()
            }

        }

        // On failure nothing in the success branch has run, so the view state goes straight to
        // Anonymous after the notification.
        databaseChange.exceptionOrNull()?.let { th ->
            viewModel.logger.e(th) { "Failed to change database" }
            viewModel.emitNotification(RootNotification.FailedToChangeDatabase)
            viewModel._viewState.update { RootViewState.Anonymous }
        }

        validAuth?.let {
            // The refresh runs in its own coroutine, so emit returns without waiting; a refresh
            // failure only logs and emits VerifyConnection, leaving the view state as set above.
            scope.launch {
                viewModel.logger.d { "refreshing auth token" }
                viewModel.authenticationManager.refreshToken().getOrElse { th ->
                    viewModel.logger.w { "refreshToken error: ${th.stackTraceToString()}" }
                    viewModel.emitNotification(RootNotification.VerifyConnection)
                }
            }
        }
    }
}
