/*
 * Private composables for an ECG analysis top bar. A badge animates between two
 * electrode-correction labels, an icon shrinks in compact mode, and a row holds a dropdown with a
 * dark-theme switch and a PDF share item. The dropdown's open state is the caller's
 * `isMoreOptionsVisible` MutableState. The button sets it to true, and both dismissal and clicking
 * the theme item set it to false. Theme and PDF actions only run the caller's callbacks, and what
 * they show comes from `isDarkMode` and `generatingPdf`.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.generated.resources.Res
import vet.inpulse.app.generated.resources.electrode_correction
import vet.inpulse.app.generated.resources.no_electrode_correction
import vet.inpulse.app.generated.resources.share_report_as_pdf

@Composable
private fun BoxScope.ElectrodeInversionBadge(hasElectrodeInversionCorrection: Boolean) {
    // Keying AnimatedContent on the Boolean animates the old label out and the new one in whenever
    // the correction flag flips. The BoxScope receiver is not used here; it only limits callers to
    // a Box.
    AnimatedContent(
        targetState = hasElectrodeInversionCorrection
    ) { corrected ->
        Text(
            modifier = Modifier.padding(4.dp, 2.dp),
            text = if (corrected) stringResource(Res.string.electrode_correction) else stringResource(Res.string.no_electrode_correction),
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            maxLines = 1,
            color = Color.Black,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun SamplingFrequencyIcon(
    samplingFrequencyIcon: ImageVector,
    defaultColor: Color,
    compactMode: State<Boolean>
) {
    // Reading `compactMode.value` here makes this composable recompose when the State changes. For
    // example, compact mode gives 20dp and normal mode gives 24dp.
    val iconSize = if (compactMode.value) 20.dp else 24.dp
    Icon(
        imageVector = samplingFrequencyIcon,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
        tint = defaultColor
    )
}

@Composable
private fun AnimatedVisibilityScope.MoreOptionsRow(
    isMoreOptionsVisible: MutableState<Boolean>,
    defaultColor: Color,
    onToggleDarkThemeRequest: () -> Unit,
    onGeneratePdfRequest: () -> Unit,
    isDarkMode: Boolean,
    generatingPdf: Boolean
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keying remember on the state object keeps the same lambda instance across recompositions
        // until a different MutableState is passed in.
        IconButton(onClick = remember(isMoreOptionsVisible) { { isMoreOptionsVisible.value = true } }) {
            Icon(Icons.Default.MoreHoriz, contentDescription = null, Modifier.size(24.dp), tint = defaultColor)
            // The delegated read ties the menu's expanded flag to the shared state. Placing
            // DropdownMenu inside the button content anchors it to the button.
            val isMoreOptionsVisibleState by isMoreOptionsVisible
            DropdownMenu(
                expanded = isMoreOptionsVisibleState,
                onDismissRequest = remember(isMoreOptionsVisible) { { isMoreOptionsVisible.value = false } }
            ) {
                DropdownMenuItem(
                    text = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(Icons.Default.Brightness6, contentDescription = null)
                            // The new checked value is ignored and the caller's toggle runs
                            // instead. The switch therefore only moves once the caller passes a
                            // changed `isDarkMode`.
                            Switch(checked = isDarkMode, onCheckedChange = { onToggleDarkThemeRequest() })
                        }
                    },
                    onClick = remember(isMoreOptionsVisible) { { isMoreOptionsVisible.value = false } }
                )
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.share_report_as_pdf)) },
                    leadingIcon = {
                        if (generatingPdf) {
                            // While `generatingPdf` is true, a 22dp spinner replaces the PDF icon.
                            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 3.dp, color = defaultColor)
                        } else {
                            Icon(Icons.Default.PictureAsPdf, contentDescription = null)
                        }
                    },
                    onClick = remember(isMoreOptionsVisible) { { onGeneratePdfRequest() } }
                )
            }
        }
    }
}
