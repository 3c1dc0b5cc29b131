/*
 * Two Compose dialogs for the ECG morphology view: a picker for the complex axis calculation
 * method (SANTILLI or TILLEY) and a static help dialog with a reference image. The picker copies
 * the caller's method into local remembered state. The segmented buttons write that state, the
 * reference figure and citation read it, and only the Confirm button passes it back through
 * onSaveSelectedCalculationMethodRequest. Both dialogs route the close icon and outside or back
 * dismissal to onDismissRequest. In the help dialog, Confirm also calls onDismissRequest.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.axis_santilli_reference
import zalnenex.app.generated.resources.axis_tilley_reference
import zalnenex.app.generated.resources.ecg_help_title
import zalnenex.app.generated.resources.ecg_reference
import zalnenex.app.generated.resources.santilli
import zalnenex.app.generated.resources.standard_confirm
import zalnenex.app.generated.resources.standard_settings_parameters_calculation_method
import zalnenex.app.generated.resources.tilley
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.core.models.model.EcgComplexAxisMethod

/**
 * Confirming calls only onSaveSelectedCalculationMethodRequest, not onDismissRequest, so the
 * caller must close the dialog after saving if that is wanted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalculationMethodSettingsDialogView(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    selectedMethodCalculationMethod: EcgComplexAxisMethod,
    onSaveSelectedCalculationMethodRequest: (EcgComplexAxisMethod) -> Unit
) {

    // Local selection; only handed back when the user confirms
    var selectedMethod by remember {
        // The state is seeded once per composition of this dialog because remember has no key. A
        // new selectedMethodCalculationMethod passed while the dialog stays shown does not replace
        // the local choice.
        mutableStateOf(selectedMethodCalculationMethod)
    }

    // The same scroll state drives both the scrolling Column and the scrollbar adapter, so the
    // scrollbar position tracks the content.
    val scrollState = rememberScrollState()
    val scrollAdapter = inpRememberScrollbarAdapter(scrollState)

    // Dismissing here, or through the close icon, drops the local selection without calling the
    // save callback.
    Dialog(onDismissRequest = onDismissRequest) {
        ElevatedCard(
            modifier = modifier,
            shape = MaterialTheme.shapes.medium
        ) {
            TopAppBar(
                title = {
                    Text(stringResource(Res.string.standard_settings_parameters_calculation_method))
                },
                navigationIcon = {
                    IconButton(onClick = onDismissRequest) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            )
            Row(
                modifier = Modifier.padding(vertical = 2.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Buttons come from EcgComplexAxisMethod.entries, so they appear in enum
                // declaration order. The label `when` has no else branch, so a new enum constant
                // must be added here and in the two `when` blocks below.
                SettingsSingleChoiceSegmentedButtonsView(
                    items = EcgComplexAxisMethod.entries,
                    value = selectedMethod,
                    getItemLabel = {
                        when (it) {
                            EcgComplexAxisMethod.SANTILLI -> stringResource(Res.string.santilli)
                            EcgComplexAxisMethod.TILLEY -> stringResource(Res.string.tilley)
                        }
                    },
                    onSelectedItemChanged = {
                        selectedMethod = it
                    }
                )
            }

            HorizontalDivider()
            // The fixed 440.dp height bounds the scrolling area. The title bar and segmented row
            // stay fixed while the figure, citation and Confirm button scroll beneath them.
            Box(modifier = Modifier.height(440.dp)) {
                Column(modifier = Modifier.verticalScroll(scrollState)) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column {
                            // Both painters are resolved on every composition, although the `when`
                            // below draws only one of them.
                            val santilliRef = painterResource(Res.drawable.axis_santilli_reference)
                            val tilleyRef = painterResource(Res.drawable.axis_tilley_reference)

                            // Selecting a segment updates selectedMethod, which recomposes this
                            // block. For example, tapping TILLEY swaps the figure to tilleyRef.
                            when (selectedMethod) {
                                EcgComplexAxisMethod.SANTILLI -> {
                                    Image(
                                        santilliRef,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth(),
                                        alignment = Alignment.Center
                                    )
                                }

                                EcgComplexAxisMethod.TILLEY -> {
                                    Image(
                                        tilleyRef,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth(),
                                        alignment = Alignment.Center
                                    )
                                }
                            }
                            // The citation strings are literals rather than string resources, so
                            // they show the same text in every locale.
                            Text(
                                when (selectedMethod) {
                                    EcgComplexAxisMethod.SANTILLI -> "Santilli, R; Perego, M. Manuale di Elettrocardiografia del Cane e del Gatto. Elsevier, 2009."
                                    EcgComplexAxisMethod.TILLEY -> "Tilley, L.P. Essentials of Canine and Feline Electrocardiography, Mosby, 1980."
                                },
                                modifier = Modifier.padding(8.dp),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    HorizontalDivider()
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Sends the local choice at the moment of the tap. For example, opened
                        // with SANTILLI, then TILLEY tapped and Confirm pressed, the callback
                        // receives TILLEY. Dismissing instead sends nothing.
                        ElevatedButton(
                            onClick = {
                                onSaveSelectedCalculationMethodRequest(selectedMethod)
                            },
                            colors = ButtonDefaults.elevatedButtonColors().copy(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            )
                        ) {
                            Text(stringResource(Res.string.standard_confirm))
                        }
                    }
                }

                // Drawn after the Column inside the same Box, so the scrollbar overlays the
                // content's right edge instead of taking width from it.
                InpScrollbarView(scrollAdapter, Modifier.align(Alignment.CenterEnd), isVertical = true)
            }
        }
    }
}

/**
 * Stateless help dialog. Every button in it calls onDismissRequest, so the caller only needs to
 * stop showing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParametersInfoHelpDialogView(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit
) {
    Dialog(onDismissRequest = onDismissRequest) {
        ElevatedCard(
            modifier = modifier,
            shape = MaterialTheme.shapes.medium
        ) {
            TopAppBar(
                title = {
                    Text(stringResource(Res.string.ecg_help_title))
                },
                navigationIcon = {
                    IconButton(onClick = onDismissRequest) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            )

            // The image sits outside any scroll container and has no fixed height, so it is laid
            // out at its measured height within the card.
            Image(
                painterResource(Res.drawable.ecg_reference),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                alignment = Alignment.Center
            )

            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Confirm here only dismisses the dialog; there is nothing to save.
                ElevatedButton(
                    onClick = onDismissRequest,
                    colors = ButtonDefaults.elevatedButtonColors().copy(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    Text(stringResource(Res.string.standard_confirm))
                }
            }
        }
    }
}
