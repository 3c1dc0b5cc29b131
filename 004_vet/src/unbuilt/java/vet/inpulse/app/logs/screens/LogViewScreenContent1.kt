/*
 * Shows the log list and, while the shared dialog flag is true, the log configuration dialog. It
 * reads the current state values, builds callbacks that forward to the view model or window
 * controller, and passes both to the views. The list's config action sets the flag, and the
 * dialog's back request clears it.
 */
package vet.inpulse.app.logs.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import vet.inpulse.app.logs.data.FormattedLogEvent
import vet.inpulse.app.logs.viewModels.LogViewModel
import vet.inpulse.app.logs.views.LogConfigViewDialog
import vet.inpulse.app.logs.views.LogView
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.log.LogLevel

/**
 * Body of the log view screen: the log list plus, while requested, the log configuration dialog.
 */
class LogViewScreenContent1(
    private val viewModel: LogViewModel,
    private val windowController: WindowController?,
    private val logs: State<List<FormattedLogEvent>>,
    private val keyword: State<String>,
    private val isLogPaused: State<Boolean>,
    private val showLogConfigDialog: MutableState<Boolean>,
    private val logLevels: State<Map<String, LogLevel>>,
    private val logTextSize: State<Int>
) {
    @Composable
    fun invoke() {
        // Reading these values inside the composable makes this scope recompose when any of them
        // changes.
        val logList = logs.value
        val keywordText = keyword.value
        val paused = isLogPaused.value

        // Keying on viewModel keeps the same lambda across recompositions, so LogView receives
        // equal callbacks unless the view model changes.
        val onFilterChange = remember(viewModel) { { newFilter: String -> viewModel.changeFilter(newFilter) } }
        val onShowLogConfig = remember { { showLogConfigDialog.value = true } }
        val onTogglePause = remember(viewModel) { { viewModel.togglePause() } }
        val onClose = remember(windowController) {
            {
                // With no window controller, closing does nothing.
                windowController?.close()
            }
        }
        val onClear = remember(viewModel) { { viewModel.clearLogs() } }


        LogView(
            logList = logList,
            keywordText = keywordText,
            paused = paused,
            onFilterChange = onFilterChange,
            onShowLogConfig = onShowLogConfig,
            onTogglePause = onTogglePause,
            onClose = onClose,
            onClear = onClear
        )

        // The dialog is composed only while this flag is true.
        if (showLogConfigDialog.value) {
            // These states are read only while the dialog is shown, so their changes recompose
            // this scope only then.
            val levels = logLevels.value
            val textSize = logTextSize.value

            // A null level is dropped, and the view model is not called.
            val onLogLevelChange = remember(viewModel) { { key: String, level: LogLevel? -> if (level != null) viewModel.changeLogLevels(key, level) } }
            // Assigns the size straight to the view model's logTextSize value.
            val onTextSizeChange = remember(viewModel) { { size: Int -> viewModel.logTextSize.value = size } }
            val onDismissLogConfig = remember { { showLogConfigDialog.value = false } }

            LogConfigViewDialog(
                logLevels = levels,
                logTextSize = textSize,
                onLogLevelChange = onLogLevelChange,
                onTextSizeChanged = onTextSizeChange,
                onBackRequest = onDismissLogConfig
            )
        }
    }
}
