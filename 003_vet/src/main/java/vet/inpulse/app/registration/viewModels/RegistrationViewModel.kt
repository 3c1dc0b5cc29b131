/*
 * Screen model for the registration area that hands tab state and navigation to a screen manager
 * starting on the Record tab. It sends the navigator back to its root whenever the selected user
 * access preference emits. It opens a record by rebuilding the Record tab's stack as its first
 * screen plus a profile screen. setNavigator must be called before openRecord.
 */
package vet.inpulse.app.registration.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlin.uuid.Uuid

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.screens.RegistrationScreenTabs
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.shared.log.LoggerInterface

class RegistrationViewModel(
    private val screenManager: DefaultScreenManager<RegistrationScreenTabs> = DefaultScreenManager(RegistrationScreenTabs.Record),
): ScreenModel, KoinComponent, ScreenManager<RegistrationScreenTabs> by screenManager {

    private val preferences by inject<AppPreferences>()

    internal val logger: LoggerInterface = registrationLogModule.getLogger(this::class)

    init {
        // Whenever the user's selected access changes, navigation goes back to the root screen.
        screenModelScope.launch {
            preferences.userSelectedAccess.collect {
                logger.d { "changing user selected access to $it. LocalNavigator: $localNavigator" }
                // If no navigator has been set yet, the emission is only logged and nothing is
                // popped.
                localNavigator?.popUntilRoot()
            }
        }
    }

    fun openRecord(recordType: RecordType, recordId: Uuid, patientId: Uuid?) {
        if (localNavigator == null) {
            throw IllegalArgumentException("Navigator must be set before opening new record")
        }
        val registrationTab = RegistrationScreenTabs.Record
        val registrationStack = registrationTab.screensStack.value.toList()
        val screenToGo = registrationTab.getProfileScreen(recordType, recordId, patientId)
            ?: throw IllegalArgumentException("Screen to go must not be null")
        // This runs with the tab still showing, before showingTab is set to Record below.
        updateTabStacks(showingTab.value)
        // Only the Record tab's first screen is kept, so a stack of [root, A, B] becomes [root,
        // profile]; first() throws if that stack is empty.
        val newStack = listOf(registrationStack.first(), screenToGo)
        registrationTab.updateScreensStack(newStack)
        screenManager.showingTab.update { registrationTab }
        // The !! relies on the null check at the start of this method.
        localNavigator!!.popAll()
        localNavigator!!.replaceAll(newStack)
    }

    companion object {
        /**
         * This is created once per process, when the companion is first used, so every instance
         * shares it.
         */
        val receiverId: Uuid = Uuid.random()
    }
}
