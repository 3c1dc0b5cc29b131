/*
 * Keeps one Navigator and a screen stack per tab in step, so each tab comes back with its own
 * screens. showingTab holds the tab on display. lastTab holds the tab whose stack was saved most
 * recently. localNavigator must be set before either method runs, or require throws
 * IllegalArgumentException. switchTab saves the outgoing tab's screens, clears the navigator and
 * loads the target tab's stack.
 */
package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.screens.AppScreenTabs

class DefaultScreenManager<ScreenTab : AppScreenTabs>(
    firstTab: ScreenTab
) : ScreenManager<ScreenTab> {
    override val lastTab = MutableStateFlow(firstTab)
    override val showingTab = MutableStateFlow(firstTab)

    override var localNavigator: Navigator? = null

    override fun updateTabStacks(showing: ScreenTab) {
        require(localNavigator != null) { "Navigator must be set before updating tab stacks" }
        val navigator = localNavigator!!
        showing.updateScreensStack(navigator.items)


        lastTab.update { showing }
    }

    override fun switchTab(tabToGo: ScreenTab, getSecondaryScreen: (() -> Screen)?) {
        require(localNavigator != null) { "Navigator must be set before switching tabs" }

        // This copy is taken before the outgoing stack is saved.
        val tabToGoStack = tabToGo.screensStack.value.toList()
        updateTabStacks(showing =  showingTab.value)

        val navigator = localNavigator!!
        navigator.popAll()
        if (getSecondaryScreen != null) {
            // first() throws NoSuchElementException if the target stack is empty; only the root
            // screen is kept under the secondary screen.
            val newStack = listOf(tabToGoStack.first(), getSecondaryScreen())
            navigator.replaceAll(newStack)
            showingTab.update { tabToGo }
            return
        }

        // Reselecting the shown tab re-reads its stack, because the copy above was taken before
        // that stack was saved.
        if (showingTab.value == tabToGo) {
            navigator.replaceAll(tabToGo.screensStack.value.toList())
            return
        }

        navigator.replaceAll(tabToGoStack)
        showingTab.update { tabToGo }
    }
}
