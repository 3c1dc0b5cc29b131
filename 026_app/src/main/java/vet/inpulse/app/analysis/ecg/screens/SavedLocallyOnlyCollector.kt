/*
 * Reacts to each analysis ID emitted after a save that stayed local, by raising a dialog flag or
 * by sending a warning snackbar. Which path runs is decided on each emission by
 * shouldCloseAfterSaved, a Compose state shared with the screen. showSavedLocallyOnlyDialog is
 * only written here.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.MutableState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_saved_locally_only
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.compose.resources.getString
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.shared.log.LogLevel

internal class SavedLocallyOnlyCollector(
    private val snackbarSender: AppSnackbarSender,
    private val shouldCloseAfterSaved: MutableState<Boolean>,
    private val showSavedLocallyOnlyDialog: MutableState<Boolean>,
) : FlowCollector<Uuid> {
    /**
     * The emitted Uuid is never read; only the fact of an emission matters.
     */
    override suspend fun emit(value: Uuid) {
        // A closing window cannot show a snackbar, so a dialog is used instead
        if (shouldCloseAfterSaved.value) {
            showSavedLocallyOnlyDialog.value = true
        } else {
            // The message is loaded with the suspending resource getString and sent at WARNING
            // level.
            snackbarSender.send(
                content = AppNotificationContent(
                    snackbarVisuals = AppSnackbarVisuals(
                        message = getString(Res.string.analysis_saved_locally_only),
                        level = LogLevel.WARNING,
                    ),
                ),
            )
        }
    }
}
