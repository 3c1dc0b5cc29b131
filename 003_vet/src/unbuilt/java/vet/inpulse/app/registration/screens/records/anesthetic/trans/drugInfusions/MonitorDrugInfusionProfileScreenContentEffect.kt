/*
 * Runs inside a caller's coroutine scope and starts three independent child coroutines. Two of
 * them pop the navigator whenever the view model reports a delete or a save. The third turns each
 * view-model notification into a snackbar carrying that notification's message and level.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionProfileViewModel
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals

/**
 * @suppress
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
private class MonitorDrugInfusionProfileScreenContentEffect(
    private val viewModel: MonitorDrugInfusionProfileViewModel,
    private val navigator: Navigator,
    private val snackbarSender: AppSnackbarSender,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Returns as soon as the three launches are started; the collectors keep running until their
     * flows end or the scope is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Separate launches are needed because collect suspends, so in one coroutine the later
        // collectors would never begin.
        scope.launch {
            viewModel.onDeleted.collect {
                navigator.pop()
            }
        }
        scope.launch {
            viewModel.onSaved.collect {
                navigator.pop()
            }
        }
        scope.launch {
            viewModel.notifications.collect {
                // Notifications are sent one at a time in arrival order, since send runs inside
                // this single collector.
                snackbarSender.send(
                    content =
                        AppNotificationContent(
                            visuals =
                                AppSnackbarVisuals(
                                    message = it.getMessage(),
                                    level = it.level,
                                ),
                        ),
                )
            }
        }
    }
}
