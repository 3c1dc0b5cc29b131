package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

@Composable
fun RowScope.MonitorTopRightButtons(
    buttonsColor: Color,
    isTopBarVisible: Boolean,
    iconSize: Dp,
    batteryInfo: BatteryInfoModel?,
    showExtraIcons: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onAcquisitionSettingsRequest: () -> Unit,
    extraIcons: @Composable RowScope.() -> Unit,
    overflowMenuItemsContent: (@Composable ColumnScope.() -> Unit)?,
) {
    // Open/closed flag of the overflow menu. Plain remember keeps it across recompositions but not
    // across configuration changes, so a rotation closes the menu.
    val isMoreOptionsVisibleState = remember { mutableStateOf(false) }
    // Keyed on the lambda instance, so a caller passing a new lambda each composition rebuilds
    // this state each time. Its value depends only on whether any content is given.
    val isOverflowingState = remember(overflowMenuItemsContent) {
        derivedStateOf { overflowMenuItemsContent != null }
    }
    // Only the calculation is remembered; the derived state itself is recreated on each composition.
    val showOverflowMenuState = derivedStateOf(
        remember(overflowMenuItemsContent) {
            { overflowMenuItemsContent != null && isMoreOptionsVisibleState.value }
        }
    )

    // The whole cluster fades in and out with the top bar. While hidden, none of these buttons can
    // be tapped.
    AnimatedVisibility(
        visible = isTopBarVisible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Scales.Padding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProvideTextStyle(value = MaterialTheme.typography.labelSmall.copy(color = buttonsColor)) {
                // Caps the name block so a long patient name ellipsizes instead of pushing the
                // buttons out of the row.
                val maxLabelWidth = 200.dp
                Column(
                    modifier = Modifier.widthIn(max = maxLabelWidth),
                ) {
                    Text(
                        text = patientName,
                        style = MaterialTheme.typography.labelSmall,
                        color = buttonsColor,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Scales.Padding2),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // With a single line allowed, basicMarquee scrolls a label that is too
                        // wide for the 200.dp column instead of leaving it cut short.
                        Text(
                            text = when {
                                // A non-null breed wins even when it is blank. A custom species
                                // name is used only when it is non-blank. Otherwise the species'
                                // own label is shown.
                                breed != null -> breed
                                !customSpeciesName.isNullOrBlank() -> customSpeciesName
                                else -> species.label
                            },

                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.basicMarquee(),
                            textAlign = TextAlign.Center,
                        )

                        Icon(
                            painter = painterResource(getIconOf(species)),
                            null,
                            tint = buttonsColor,
                            modifier = Modifier.size(iconSize)
                        )
                    }
                }
            }

            // extraIcons is always passed in, but it is drawn only when showExtraIcons is true.
            if (showExtraIcons) {
                extraIcons()
            }

            FlatIconButton(
                icon = IconAction.Resource(Icons.Outlined.Tune),
                contentDescription = stringResource(R.string.acq_top_icon_settings_content_description),
                iconColor = buttonsColor,
                onClick = onAcquisitionSettingsRequest,
                clickProperties = IconButtonDefaults.ClickProperties(
                    iconSize = iconSize,
                )
            )

            // The "more" button and its menu exist only when the caller supplies overflow content.
            if (isOverflowingState.value) {
                Box {
                    FlatIconButton(
                        icon = IconAction.Resource(Icons.Default.MoreVert),
                        contentDescription = stringResource(R.string.acq_top_icon_more_content_description),
                        iconColor = buttonsColor,
                        onClick = { isMoreOptionsVisibleState.value = !isMoreOptionsVisibleState.value },
                        clickProperties = IconButtonDefaults.ClickProperties(
                            iconSize = iconSize,
                        )
                    )

                    // Opens only while content exists and the flag is set. If the content becomes
                    // null while the flag is still true, the menu stays hidden, and the flag can
                    // show it again later.
                    DropdownMenu(
                        showOverflowMenuState.value,
                        onDismissRequest = {
                            isMoreOptionsVisibleState.value = false
                        },
                        offset = DpOffset(x = 0.dp, y = Scales.Padding)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickableNoEffect(null) { }
                                .padding(
                                    horizontal = Scales.PaddingHalf,
                                    vertical = Scales.PaddingHalf,
                                ),
                            horizontalArrangement = Arrangement.spacedBy(Scales.PaddingHalf),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The content gets the menu's ColumnScope as its receiver, yet it is
                            // emitted inside this Row, so the items are laid out side by side
                            // rather than stacked.
                            overflowMenuItemsContent?.invoke(this@DropdownMenu)
                        }
                    }
                }
            }

            FlatIconButton(
                icon = IconAction.Resource(Icons.Outlined.PersonRemove),
                contentDescription = stringResource(R.string.acq_top_icon_patient_info_content_description),
                iconColor = buttonsColor,
                onClick = onOpenPatientInfoRequest,
                clickProperties = IconButtonDefaults.ClickProperties(
                    iconSize = iconSize,
                )
            )

            FlatIconButton(
                icon = IconAction.Resource(Icons.Outlined.Power),
                contentDescription = stringResource(R.string.acq_top_icon_finish_acq_content_description),
                iconColor = buttonsColor,
                onClick = onFinishAcquisitionRequest,
                clickProperties = IconButtonDefaults.ClickProperties(
                    iconSize = iconSize,
                )
            )
        }
    }
}
