/*
 * Draws the ECG analysis top bar as a card with a fixed height of 70dp. A BoxWithConstraints
 * writes the available width into remembered state. Derived flags built from that width switch the
 * patient info, the item minimum sizes and the padding of the time block into compact layouts.
 * Left to right, the card holds the duration and patient group, a row of action buttons with the
 * sampling rate shown truncated to an integer, the module selector, and a MoreVert dropdown. Every
 * user action goes out through a callback parameter, and the only local state is the measured
 * width and whether the menu is open.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.baseline_account_circle_24
import zalnenex.app.generated.resources.baseline_auto_fix_high_24
import zalnenex.app.generated.resources.baseline_graphic_eq_24
import zalnenex.app.generated.resources.baseline_monitor_heart_24
import zalnenex.app.generated.resources.baseline_save_24
import zalnenex.app.generated.resources.baseline_stop_24
import zalnenex.app.generated.resources.configure_filter
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.electrodes_inversion_correction
import zalnenex.app.generated.resources.gender_icon
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.millis_short
import zalnenex.app.generated.resources.open_exam_information
import zalnenex.app.generated.resources.round_vertical_align_top_24
import zalnenex.app.generated.resources.sampling_frequency
import zalnenex.app.generated.resources.species_params
import zalnenex.app.generated.resources.unknown_species
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.PatientSpecies

/**
 * Displayed data comes from the parameters or from resources and the system theme, and each click
 * calls one of the lambda parameters, so saving, finishing, PDF generation and theme switching are
 * all handled by the caller.
 */
@Composable
fun AnalysisTopBarView(
    modifier: Modifier = Modifier,
    timeViewState: EcgTimeViewState,
    selectedModule: EcgAnalysisModules,
    examInfosViewState: EcgRecordInfosViewState,
    generatingPdf: Boolean,
    hasElectrodeInversionCorrection: Boolean,
    samplingFrequency: Float,
    onOpenRecordInfoRequest: () -> Unit,
    onGeneratePdfRequest: () -> Unit,
    onModuleChanged: (EcgAnalysisModules) -> Unit,
    onSaveRequest: () -> Unit,
    onFinishRequest: () -> Unit,
    onOpenElectrodeInversionCorrectionRequest: () -> Unit,
    onOpenConfigureFilterRequest: () -> Unit,
    onOpenSpeciesParamsRequest: () -> Unit,
    onToggleDarkThemeRequest: () -> Unit
) {
    // Calculate configuration
    var isMoreOptionsVisible: Boolean by remember { mutableStateOf(false) }
    // The width starts at 0.dp and is only replaced once BoxWithConstraints runs, so before the
    // first measurement the bar counts as compact for any threshold of zero or more.
    var topBarWidth: Dp by remember { mutableStateOf(0.dp) }
    // derivedStateOf makes readers recompose only when the boolean flips, not on every width
    // change; going from 800dp to 810dp with both widths above the threshold leaves compactMode
    // false and triggers nothing.
    val compactMode: Boolean by remember {
        derivedStateOf { topBarWidth <= InfoTopBarCompactSize }
    }
    // This second threshold only chooses the time block's horizontal padding, 4dp when compact and
    // 8dp otherwise, so the time text can tighten at a different width than the rest of the bar.
    val timeCompactMode: Boolean by remember {
        derivedStateOf { topBarWidth <= InfoTopBarTimeCompactSize }
    }
    // Keyed on compactMode so the modifier is rebuilt when the flag flips, and every icon button
    // and the patient name share the same minimum-size rule.
    val itemsModifier: Modifier by remember(compactMode) {
        derivedStateOf {
            when {
                // Compact mode sets only a minimum height of 50dp; the other branch passes 53.35dp
                // as the first positional argument of defaultMinSize, which is minWidth, so it
                // sets a minimum width and leaves the height unconstrained.
                compactMode -> Modifier.defaultMinSize(minHeight = 50.dp)
                else -> Modifier.defaultMinSize(53.35.dp)
            }
        }
    }

    // Read at the top level of this function, so it is the content color where the top bar is
    // placed, not the Card's; the duration and patient name texts use this captured color, while
    // texts without an explicit color inherit the Card's.
    val defaultTextColor: Color = LocalContentColor.current
    // Appended after a line break under the duration, so the value and its unit render as two
    // centered lines.
    val timeText: String = stringResource(Res.string.millis_short)
    // Resolved once here and reused by the sampling-rate icon further down.
    val samplingFrequencyIcon: ImageVector = vectorResource(Res.drawable.baseline_graphic_eq_24)
    // The dark theme Switch shows this system setting, not a value passed in by the caller.
    val isDarkMode: Boolean = isSystemInDarkTheme()

    // Local composables that close over the state and values above; they are called inside the
    // info Row, so they recompose with the values captured in this scope.
    @Composable
    fun timeInfoView() {
        // Tooltip shows the total duration followed by the time text
        InpTooltipView(
            text = "${timeViewState.duration}\n$timeText"
        ) {
            // The tooltip and the visible label show the same two-line string, the duration's
            // string form followed by the unit text, so a duration of 1200 shows as "1200" over
            // the unit.
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .padding(horizontal = if (timeCompactMode) 4.dp else 8.dp),
                verticalArrangement = Arrangement.Center
            ) {
                // Total time
                Text(
                    text = "${timeViewState.duration}\n$timeText",
                    color = defaultTextColor,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    @Composable
    fun patientInfoView() {
        // Resolved outside AnimatedContent so the compact branch can use it as the icon button's
        // accessibility label.
        val infoContentDescription: String = stringResource(Res.string.open_exam_information)

        // Animates between the icon button and the patient name whenever compactMode flips, using
        // the default AnimatedContent transition.
        AnimatedContent(
            targetState = compactMode
        ) { isCompact: Boolean ->
            // Exam infos
            when {
                // In compact mode the patient name is replaced by an account icon, and the icon
                // opens the same record-information callback as the name.
                isCompact -> {
                    // Open exam information
                    DefaultIconButton(
                        onClicked = onOpenRecordInfoRequest,
                        modifier = itemsModifier,
                        contentPadding = PaddingValues(
                            horizontal = 8.dp,
                            vertical = 4.dp
                        ),
                        imageVector = vectorResource(Res.drawable.baseline_account_circle_24),
                        contentDescription = infoContentDescription
                    )
                }
                else -> {
                    // clip comes before clickable so the press feedback follows the 4dp rounded
                    // shape, and padding comes after it so the padded area also responds to
                    // clicks.
                    Text(
                        text = examInfosViewState.patientName,
                        color = defaultTextColor,
                        modifier = itemsModifier
                            .clip(shape = RoundedCornerShape(4.dp))
                            .clickable {
                                onOpenRecordInfoRequest()
                            }
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // Top bar scope
    BoxWithConstraints(modifier = modifier) {
        // Update width to allow the top bar content composition to know
        topBarWidth = maxWidth

        // Setting both minHeight and maxHeight to 70dp through requiredSizeIn forces exactly 70dp,
        // even when the parent's constraints would allow another height.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .requiredSizeIn(minHeight = 70.dp, maxHeight = 70.dp),
            shape = RoundedCornerShape(bottomEnd = 8.dp, bottomStart = 8.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            // Top bar items
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().fillMaxHeight()
            ) {
                // Info top bar wrapper
                Row(
                    modifier = Modifier.padding(start = 6.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Time info
                    timeInfoView()

                    // Exam info
                    patientInfoView()
                }

                // Settings items
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    // Items
                    DefaultIconButton(
                        onClicked = onOpenConfigureFilterRequest,
                        modifier = itemsModifier,
                        contentDescription = stringResource(Res.string.configure_filter),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        imageVector = vectorResource(Res.drawable.baseline_auto_fix_high_24)
                    )

                    // Params view
                    DefaultIconButton(
                        onClicked = onOpenSpeciesParamsRequest,
                        modifier = itemsModifier,
                        contentDescription = stringResource(Res.string.species_params),
                        contentPadding = PaddingValues(
                            horizontal = 8.dp,
                            vertical = 4.dp
                        ),
                        imageVector = vectorResource(Res.drawable.baseline_monitor_heart_24)
                    )

                    // Open invert corrections dialog
                    BadgedBox(
                        badge = {
                            // Allow badge corrections visibility
                            when {
                                // The badge is present only when a correction exists, marking the
                                // inversion button as having an active correction.
                                hasElectrodeInversionCorrection -> {
                                    // A Badge with no content is drawn as a small dot, and its
                                    // contentColor is set to white.
                                    Badge(
                                        contentColor = Color.White
                                    )
                                }
                                else -> Unit
                            }
                        }
                    ) {
                        // Opens the electrode inversion dialog through the callback; the badge
                        // shown on it depends only on hasElectrodeInversionCorrection.
                        DefaultIconButton(
                            onClicked = onOpenElectrodeInversionCorrectionRequest,
                            modifier = itemsModifier,
                            contentPadding = PaddingValues(
                                horizontal = 8.dp,
                                vertical = 4.dp
                            ),
                            imageVector = vectorResource(Res.drawable.round_vertical_align_top_24),
                            contentDescription = stringResource(Res.string.electrodes_inversion_correction)
                        )
                    }

                    // Show sample rate
                    Row(
                        modifier = itemsModifier.wrapContentSize(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        content = {
                            // Rate icon
                            Icon(
                                imageVector = samplingFrequencyIcon,
                                contentDescription = stringResource(Res.string.sampling_frequency)
                            )

                            // Show hz
                            Text(
                                text = "${samplingFrequency.toInt()}",
                                maxLines = 1
                            )
                        }
                    )

                    // Save file
                    DefaultIconButton(
                        onClicked = onSaveRequest,
                        modifier = itemsModifier,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        imageVector = vectorResource(Res.drawable.baseline_save_24)
                    )

                    // Finish view
                    DefaultIconButton(
                        onClicked = onFinishRequest,
                        modifier = itemsModifier,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        imageVector = vectorResource(Res.drawable.baseline_stop_24)
                    )
                }

                // Modules info
                SlideInEcgModulesSelectionView(
                    modifier = Modifier.padding(horizontal = 10.dp).weight(1f),
                    selectedModule = selectedModule,
                    compactMode = compactMode,
                    onModuleSelectionChanged = onModuleChanged
                )

                // More options
                Box {
                    // Only sets the menu flag; the DropdownMenu in the same Box uses this button
                    // as its anchor.
                    DefaultIconButton(
                        onClicked = { isMoreOptionsVisible = true },
                        modifier = itemsModifier,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                        imageVector = Icons.Default.MoreVert
                    )

                    // Only onDismissRequest resets the flag, and neither item's onClick does, so
                    // after toggling the theme or requesting a PDF the menu stays open until it is
                    // dismissed; the Switch has a null onCheckedChange so the whole item row takes
                    // the click, and the PDF item is disabled while generatingPdf is true.
                    DropdownMenu(
                        expanded = isMoreOptionsVisible,
                        onDismissRequest = { isMoreOptionsVisible = false }
                    ) {
                        // Toggle dark theme
                        DropdownMenuItem(
                            text = { Text(text = stringResource(Res.string.dark_theme)) },
                            onClick = onToggleDarkThemeRequest,
                            trailingIcon = {
                                Switch(
                                    checked = isDarkMode,
                                    onCheckedChange = null
                                )
                            }
                        )

                        // Generate PDF
                        DropdownMenuItem(
                            text = { Text(text = stringResource(Res.string.generate_pdf)) },
                            onClick = onGeneratePdfRequest,
                            enabled = !generatingPdf
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the label with a trailing colon, so "Age" becomes "Age:", and composes nothing when
 * visible is false; the AnimatedContentScope receiver means it can only be called inside an
 * AnimatedContent content lambda.
 */
@Composable
private fun AnimatedContentScope.infoTextContent(
    label: String,
    style: TextStyle,
    visible: Boolean
) {
    // Info label
    if (visible) {
        Text(
            text = "$label:",
            style = style
        )
    }
}

/**
 * The species parameter only chooses between the two branches; the icon drawn in the known branch
 * comes from the delegate's current species value.
 */
@Composable
private fun AnimatedContentScope.patientInfoSpeciesIcon(
    iconsSize: Dp,
    patientInfosDelegate: State<EcgRecordInfosViewState.PatientInfosViewState>,
    species: PatientSpecies?
) {
    // Species icon
    when {
        // A non-null species gets the icon from getKnowableSpeciesIcon, and null falls back to the
        // unknown_species vector; both icons are sized by iconsSize and have no content
        // description.
        species != null -> {
            // Species icon
            Icon(
                modifier = Modifier.size(size = iconsSize),
                imageVector = patientInfosDelegate.value.species.getKnowableSpeciesIcon(),
                contentDescription = null
            )
        }
        else -> {
            // Unknown species icon
            Icon(
                modifier = Modifier.size(size = iconsSize),
                imageVector = vectorResource(Res.drawable.unknown_species),
                contentDescription = null
            )
        }
    }
}

/**
 * A decorative gender icon loaded as a painter resource, with the caller setting its square size
 * through iconsSize.
 */
@Composable
private fun genderIcon(
    iconsSize: Dp
) {
    // Gender icon
    Icon(
        modifier = Modifier.size(size = iconsSize),
        painter = painterResource(Res.drawable.gender_icon),
        contentDescription = null
    )
}

/**
 * A decorative birthday cake icon from the Material icon set, sized the same way as the other info
 * icons so they line up in a row.
 */
@Composable
private fun cakeIcon(
    iconsSize: Dp
) {
    // Cake icon
    Icon(
        modifier = Modifier.size(size = iconsSize),
        imageVector = Icons.Default.Cake,
        contentDescription = null
    )
}
