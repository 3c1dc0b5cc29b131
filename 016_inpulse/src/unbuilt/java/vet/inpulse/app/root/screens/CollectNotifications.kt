/*
 * Launches a coroutine in the receiver scope that feeds the view model's notifications into a
 * NotificationCollector built with the given snackbar sender.
 */
package vet.inpulse.app.root.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel
import vet.inpulse.app.shared.utils.AppSnackbarSender

private fun CoroutineScope.collectNotifications(
    viewModel: OrgBillingInfosViewModel,
    snackbarSender: AppSnackbarSender,
) = launch { viewModel.notifications.collect(NotificationCollector(snackbarSender)) }
