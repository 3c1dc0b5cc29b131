/*
 * Fills a row with two icon buttons for an event profile. A back button fades in and out with the
 * record's persisted flag. A save button is enabled only when there are unsaved changes and
 * validation passes. Both click handlers are remembered per view model, so recomposition reuses
 * them while the view model stays the same.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.events

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileValidationState
import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events.MonitorEventProfileViewModel

/**
 * Implemented as a RowScope extension lambda, so invoke receives the row as its explicit
 * parameter.
 */
private class MonitorEventProfileScreenContent4(
    private val viewModel: MonitorEventProfileViewModel,
    private val isPersisted: State<Boolean>,
    private val hasChanges: State<Boolean>,
    private val validation: State<MonitorEventProfileValidationState>,
) : @Composable RowScope.() -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // Calling AnimatedVisibility on rowScope picks the row overload, whose default animation
        // expands and shrinks horizontally.
        rowScope.AnimatedVisibility(
            visible = isPersisted.value,
            content = {
                IconButton(
                    onClick = remember(viewModel) {
                        MonitorEventProfileScreenContent4Back(viewModel)
                    },
                ) {
                }
            },
        )
        // Save stays in the row in every state. Reading both states here means recomposition
        // re-evaluates enabled when either changes: hasChanges true with isValid false still
        // leaves it disabled.
        IconButton(
            onClick = remember(viewModel) {
                MonitorEventProfileScreenContent4Save(viewModel)
            },
            enabled = hasChanges.value && validation.value.isValid(),
        ) {
        }
    }
}
