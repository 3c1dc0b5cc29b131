/*
 * Contract for tab-based navigation: implementers expose the showing and previous tabs as state
 * flows and hold an optional navigator, assigned through setNavigator, which tab switching and
 * stack updates use.
 */
package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.shared.screens.AppScreenTabs

interface ScreenManager<ScreenTab : AppScreenTabs> {

    val showingTab: StateFlow<ScreenTab>
    val lastTab: StateFlow<ScreenTab>

    var localNavigator: Navigator?

    fun switchTab(tabToGo: ScreenTab, getSecondaryScreen: (() -> Screen)? = null)

    fun setNavigator(navigator: Navigator) {
        localNavigator = navigator
    }

    fun updateTabStacks(
        showing: ScreenTab
    )
}
