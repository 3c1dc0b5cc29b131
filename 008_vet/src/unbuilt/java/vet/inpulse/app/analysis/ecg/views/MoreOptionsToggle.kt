/*
 * Renders one icon button that opens the extra options. Clicking it writes true into the shared
 * visibility state, and the button's content is handed to MoreOptionsIcon along with that same
 * state, the colour, the flags and both callbacks. Because invoke is an operator, an instance can
 * be called directly, like a composable function.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/**
 * Keeps the state and callbacks so that each time the toggle is drawn they reach the icon
 * unchanged.
 */
internal class MoreOptionsToggle(
    private val isMoreOptionsVisible: MutableState<Boolean>,
    private val defaultColor: Long,
    private val onToggleDarkThemeRequest: () -> Unit,
    private val onGeneratePdfRequest: () -> Unit,
    private val isDarkMode: Boolean,
    private val generatingPdf: Boolean
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = {
                    isMoreOptionsVisible.value = true
                },
            ) {
                MoreOptionsIcon(
                    defaultColor = defaultColor,
                    isMoreOptionsVisible = isMoreOptionsVisible,
                    onToggleDarkThemeRequest = onToggleDarkThemeRequest,
                    onGeneratePdfRequest = onGeneratePdfRequest,
                    isDarkMode = isDarkMode,
                    generatingPdf = generatingPdf
                )
            }
        }
    }

}
