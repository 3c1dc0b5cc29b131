package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

/**
 * These helpers read and write the states when called, so reads happen where the helper is called.
 */
private fun readMoreOptionsVisible(
    isMoreOptionsVisible: MutableState<Boolean>,
): Boolean = isMoreOptionsVisible.value

private fun writeMoreOptionsVisible(
    isMoreOptionsVisible: MutableState<Boolean>,
    visible: Boolean,
) {
    isMoreOptionsVisible.value = visible
}

private fun readIsOverflowing(isOverflowing: State<Boolean>): Boolean = isOverflowing.value
private fun readShowOverflowMenu(showOverflowMenu: State<Boolean>): Boolean = showOverflowMenu.value

@Composable
private fun monitorTopRightButtonsContent(
    patientName: String,
    onOpenPatientInfoRequest: () -> Unit,
    breed: String?,
    customSpeciesName: String?,
    species: KnownSpecies?,
    buttonsColor: Color,
    showExtraIcons: Boolean,
        onAcquisitionSettingsRequest: () -> Unit,
    overflowMenuItemsContent: (@Composable ColumnScope.() -> Unit)?,
    onFinishAcquisitionRequest: () -> Unit,
    iconSize: Dp,
    isOverflowing: State<Boolean>,
    batteryInfo: BatteryInfoModel?,
    extraIcons: @Composable AnimatedVisibilityScope.() -> Unit,
    isMoreOptionsVisible: MutableState<Boolean>,
    showOverflowMenu: State<Boolean>,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click lambda is remembered per onOpenPatientInfoRequest, so a new callback instance
        // gives a new lambda, while recompositions with the same callback reuse the old one and
        // keep the clickable modifier from being rebuilt.
        val patientModifier = Modifier.clip(MaterialTheme.shapes.medium)
            .clickable(onClick = remember(onOpenPatientInfoRequest) { { onOpenPatientInfoRequest.invoke() } })
            .padding(4.dp)
        PatientInfoView(
            modifier = patientModifier,
            icon = {
                monitorTopRightButtonsPatientInfoContent(
                    species = species,
                    iconSize = iconSize,
                )
            },
            name = patientName.ifBlank { "-" },
            breed = breed,
            customSpecies = customSpeciesName,
            species = species,
            color = buttonsColor,
            transitionOnlyAnimators = !readIsOverflowing(isOverflowing),
        )
        AnimatedVisibility(
            visible = showExtraIcons,
        ) {
            monitorTopRightButtonsExtraIcons(
                batteryInfo = batteryInfo,
                buttonsColor = buttonsColor,
                extraIcons = extraIcons,
                animatedVisibilityScope = this,
            )
        }
        IconButton(
            onClick = onAcquisitionSettingsRequest,
        ) {
            monitorTopRightButtonsSettingsIcon(
                iconSize,
                buttonsColor
            )
        }
        // Without overflow items the more-options button and its menu are left out entirely, not
        // just disabled.
        overflowMenuItemsContent?.let { overflowMenuItemsContent ->
            IconButton(
                onClick = remember { { writeMoreOptionsVisible(isMoreOptionsVisible, true) } },
            ) {
                Icon(
                    imageVector = Icons.Default.MoreHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(iconSize),
                    tint = buttonsColor,
                )
                // The menu sits inside the icon button's content so it anchors to the button.
                DropdownMenu(
                    expanded = readShowOverflowMenu(showOverflowMenu),
                    onDismissRequest = remember { { writeMoreOptionsVisible(isMoreOptionsVisible, false) } },
                    content = overflowMenuItemsContent,
                )
            }
        }
        IconButton(
            onClick = onFinishAcquisitionRequest,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = buttonsColor,
            )
        }
    }
}
