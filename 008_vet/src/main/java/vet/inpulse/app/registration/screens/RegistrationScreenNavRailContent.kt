/*
 * Shows the tab navigation bar only while the navigation rail is hidden, sliding it vertically in
 * and out, and forwards each tapped tab to the view model's switchTab.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.app.registration.viewModels.RegistrationViewModel
import vet.inpulse.app.shared.utils.InpulseNavigationBar

/**
 * The bar is visible exactly when showNavigationRail is false; the offset lambdas get the bar's
 * full height, so an 80 px bar enters from and exits to 40 px below its resting place.
 */
@Composable internal fun RegistrationScreenNavRailContent(
	showNavigationRail: State<Boolean>,
	viewModel: RegistrationViewModel,
	showingTab: State<RegistrationScreenTabs>,
) = AnimatedVisibility(
	visible         = !showNavigationRail.value,
	enter           = slideInVertically(initialOffsetY = { it / 2 }),
	exit            = slideOutVertically(targetOffsetY = { it / 2 })
) { InpulseNavigationBar(RegistrationScreenTabs.entries, showingTab.value.id, { tab -> viewModel.switchTab(tab) }) }
