/*
 * Handles each authentication or access change for the root view model by first switching the
 * database to the selected organization. On success it records the user and group in analytics,
 * derives the next view state and starts sync for organizations. On failure it logs, notifies the
 * user and drops to the anonymous state. Separately, any signed-in change launches a token refresh
 * in the supplied scope, so emit returns without waiting for the network.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.analytics.Analytics
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.shared.utils.toUuidOrNull

internal class AuthChangeCollector(
    private val viewModel: RootViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<AuthForRootViewModel> {
    override suspend fun emit(value: AuthForRootViewModel) {
        val (auth, accessOption) = value
        viewModel.logger.d { "auth has changed: auth: $auth, accessOption: $accessOption" }
        // Only an organization access carries an id, so any other access option, or no selection
        // at all, switches the database with a null organization.
        val orgId = when (accessOption) {
            is AccessOption.Organization -> {
                accessOption.id.toUuidOrNull()
            }
            else -> {
                null
            }
        }

        viewModel.database.changeOrganization(orgId)
            .onSuccess {
                Analytics.instance().apply {
                    setUser(
                        auth?.userId.toString(),
                        name = auth?.name,
                        username = auth?.username
                    )
                    setGroup(orgId?.toString() ?: "")
                }

                viewModel._viewState.update { prev ->
                    when {
                        auth == null -> RootViewState.Anonymous
                        auth.accessOptions.isEmpty() -> RootViewState.Authenticated.NoAccessOptions(
                            userName = auth.name,
                            username = auth.username
                        )

                        // The user is signed in with options but has not chosen one. A single
                        // option is selected automatically through changeAccess, and the previous
                        // state is kept meanwhile. With two or more options, the user is asked to
                        // pick.
                        accessOption == null -> {
                            if (auth.accessOptions.size == 1) {
                                viewModel.changeAccess(auth.accessOptions.first())
                                prev
                            } else {
                                RootViewState.Authenticated.SelectAccess(
                                    userName = auth.name,
                                    username = auth.username,
                                    availableOptions = auth.accessOptions
                                )
                            }
                        }

                        else -> RootViewState.Authenticated.AccessSelected(
                            userName = auth.name,
                            username = auth.username,
                            avatarUrl = auth.avatarUrl,
                            availableOptions = auth.accessOptions,
                            currentlySelected = accessOption
                        )
                    }
                }

                // Sync starts only after the database switch succeeded, and only when an
                // organization, not another access kind, is selected.
                if (orgId != null) viewModel.syncStarter.startSync()
            }.onFailure { exception ->
                viewModel.logger.e(exception) { "Failed to change database" }

                viewModel.emitNotification(RootNotification.FailedToChangeDatabase)

                viewModel._viewState.update { RootViewState.Anonymous }
            }

        // The refresh runs whether or not the database switch succeeded. A failure only logs a
        // warning and asks the user to verify the connection.
        if (auth != null) {
            scope.launch {
                viewModel.logger.d { "refreshing auth token" }
                viewModel.authenticationManager.refreshToken().onFailure { throwable ->
                    viewModel.logger.w { "refreshToken error: ${throwable.stackTraceToString()}" }
                    viewModel.emitNotification(RootNotification.VerifyConnection)
                }
            }
        }
    }
}
