/*
 * Builds a Compose dialog in which the user either picks one species' default ECG detection
 * settings or builds a named custom parameter set, and hands the result back through onApply as a
 * SpeciesParamsPreset. SpeciesParamsPresetDialog owns all of the editing state in remembered
 * MutableState holders: the mode, the chosen species, and the custom name, base species and
 * params. It passes plain values and change lambdas down to DefaultPresetsContent, PresetCard and
 * CustomParamsContent, which keep no state of their own beyond a dropdown's expanded flag. Each
 * parameter edit builds a new SpeciesParams through data-class copy and sends it back up. Changing
 * the custom base species replaces the whole params object with that species' defaults. The
 * private helpers further down work on the same kind of MutableState holders: row content, plain
 * read and write wrappers, one-field copy callbacks, and text handlers that keep the raw text but
 * report only numbers that parse.
 */
package vet.inpulse.app.analysis.ecg.screens.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.sigproc.detector.SpeciesParams
import vet.inpulse.sigproc.detector.params
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_ecg_species_selector_cat_description
import zalnenex.app.generated.resources.analysis_ecg_species_selector_dog_description
import zalnenex.app.generated.resources.analysis_ecg_species_selector_horse_description
import zalnenex.app.generated.resources.analysis_ecg_species_selector_rat_description
import zalnenex.app.generated.resources.species_param_min_r_description
import zalnenex.app.generated.resources.species_param_ngp_pt_description
import zalnenex.app.generated.resources.species_param_ngp_qrs_description
import zalnenex.app.generated.resources.species_param_scale_pt_description
import zalnenex.app.generated.resources.species_param_scale_qrs_description
import zalnenex.app.generated.resources.species_param_tc_description
import zalnenex.app.generated.resources.species_param_w_qrs_description
import zalnenex.app.generated.resources.species_param_wavelet_pt_lim_description
import zalnenex.app.generated.resources.species_param_wavelet_qrs_lim_description
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.MutableState
import zalnenex.app.generated.resources.apply_button
import zalnenex.app.generated.resources.cancel_text
import zalnenex.app.generated.resources.presets_text
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.TextField

/**
 * Dialog for selecting/creating species parameter presets.
 * 
 * Two modes:
 * 1. Default Presets - select from the bundled presets (Human, Dog, Cat, etc.)
 * 2. Custom Values - create your own parameters
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeciesParamsPresetDialog(
    currentPreset: SpeciesParamsPreset?,
    onDismiss: () -> Unit,
    onApply: (SpeciesParamsPreset) -> Unit
) {
    // Opens on the custom tab only when the incoming preset is a Custom one; a null or default
    // preset starts on the default tab. None of these remember calls has a key, so a new
    // currentPreset passed in while the dialog stays shown does not reset any of this state.
    val isCustom = remember { mutableStateOf(currentPreset is SpeciesParamsPreset.Custom) }
    // A null currentPreset falls back to HUMAN, so the default list always has exactly one card
    // highlighted when it first appears.
    val selectedPreset = remember { mutableStateOf(currentPreset?.getBaseSpecies() ?: KnownSpecies.HUMAN) }
    
    // Custom mode state
    val customName = remember { 
        // The name is kept exactly as typed and is trimmed only when Apply builds the Custom
        // preset.
        mutableStateOf(if (currentPreset is SpeciesParamsPreset.Custom) currentPreset.name else "My Preset")
    }
    val customBaseSpecies = remember { 
        // Starts on HUMAN unless an existing Custom preset is being edited, so it matches the
        // HUMAN defaults loaded into customParams below.
        mutableStateOf(if (currentPreset is SpeciesParamsPreset.Custom) currentPreset.baseSpecies else KnownSpecies.HUMAN)
    }
    // The initial params must agree with customBaseSpecies. Both come from the Custom preset when
    // one is given, and otherwise both start from HUMAN. Even when currentPreset is a default for
    // another species, the custom tab still starts from HUMAN.
    val customParams = remember {
        mutableStateOf(
            if (currentPreset is SpeciesParamsPreset.Custom) {
                currentPreset.params
            } else {
                // Start with the default params of the initial base species
                val base = vet.inpulse.sigproc.detector.params(toSigProcSpecies(KnownSpecies.HUMAN))
                // These are the detector's own defaults for the mapped species, so before any edit
                // the custom tab shows values identical to the HUMAN default preset.
                base
            }
        )
    }
    
    // A tap outside the dialog or the back gesture calls onDismiss without calling onApply, so no
    // edits leave the dialog this way.
    Dialog(onDismissRequest = onDismiss) {
        // The card takes 90% of the window height. This gives the weighted content Box a bounded
        // height, so the tab content scrolls inside it while the header, tabs and action row stay
        // on screen.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Header
                TopAppBar(
                    title = { Text("Select Preset") },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.Close, contentDescription = "Close")
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        titleContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
                
                // Mode selector tabs
                TabRow(
                    selectedTabIndex = if (isCustom.value) 1 else 0,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Switching tabs flips only isCustom and clears neither mode's state, so the
                    // user can go back and forth without losing a selection or edits.
                    Tab(
                        selected = !isCustom.value,
                        onClick = { isCustom.value = false },
                        text = { Text("Default Presets") },
                        icon = { VetSubjectIcon(VetSubject.Dog) }
                    )
                    Tab(
                        selected = isCustom.value,
                        onClick = { isCustom.value = true },
                        text = { Text("Custom Values") },
                        icon = { VetSubjectIcon(VetSubject.Neurgoelogy) }
                    )
                }
                
                // Content
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Only the active tab's content is composed. The custom content's dropdown
                    // expanded flag and scroll position are therefore dropped when leaving that
                    // tab, but the values it edits survive because they live in this function's
                    // holders.
                    if (!isCustom.value) {
                        // The callback also sets isCustom to false. That is already its value on
                        // this tab, so the write changes nothing visible.
                        DefaultPresetsContent(
                            selectedPreset = selectedPreset.value,
                            onPresetSelected = {
                                isCustom.value = false
                                selectedPreset.value = it
                            }
                        )
                    } else {
                        // Changing the base species overwrites customParams entirely with the new
                        // species' defaults, discarding every manual edit. For example, with base
                        // Dog and a changed threshold, picking Cat loads Cat's full default set.
                        CustomParamsContent(
                            name = customName.value,
                            onNameChange = { customName.value = it },
                            baseSpecies = customBaseSpecies.value,
                            onBaseSpeciesChange = { newBase ->
                                customBaseSpecies.value = newBase
                                customParams.value = vet.inpulse.sigproc.detector.params(
                                    toSigProcSpecies(newBase)
                                )
                            },
                            params = customParams.value,
                            onParamsChange = { customParams.value = it }
                        )
                    }
                }
                
                // Action buttons
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Cancel runs the same onDismiss as the close icon and the outside tap, so all
                    // three exits behave alike.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Cancel")
                    }
                    
                    // Apply reads only the active tab's state; whatever was set on the other tab
                    // is ignored. The dialog does not close itself here, so closing after onApply
                    // is left to the caller.
                    Button(
                        onClick = {
                            val preset = if (isCustom.value) {
                                // The name is trimmed, so "  Night shift  " is stored as "Night
                                // shift" and an all-space name becomes an empty string.
                                SpeciesParamsPreset.Custom(
                                    name = customName.value.trim(),
                                    baseSpecies = customBaseSpecies.value,
                                    params = customParams.value
                                )
                            } else {
                                // The default preset carries only the species; its parameter
                                // values are not copied into it.
                                SpeciesParamsPreset.InpulseDefault(selectedPreset.value)
                            }
                            onApply(preset)
                        },
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("Apply")
                    }
                }
            }
        }
    }
}

/**
 * Lists one card per KnownSpecies entry, in declaration order, under a short header item.
 * Selection is plain equality with selectedPreset, so exactly one card is highlighted.
 */
@Composable
private fun DefaultPresetsContent(
    selectedPreset: KnownSpecies,
    onPresetSelected: (KnownSpecies) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text(
                text = "Species has individual settings for ECG analysis.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        
        // No item keys are given, so each card is identified by its position in the entries list.
        items(KnownSpecies.entries) { knownSpecies ->
            PresetCard(
                species = knownSpecies,
                isSelected = selectedPreset == knownSpecies,
                onClick = { onPresetSelected(knownSpecies) }
            )
        }
    }
}

/**
 * Renders one species as a clickable card. A selected card gets the primaryContainer background, a
 * 2.dp primary border and a check icon. An unselected card gets surfaceVariant with no border and
 * no icon. The click handler sits on the whole card, so tapping anywhere on it reports the
 * species.
 */
@Composable
private fun PresetCard(
    species: KnownSpecies,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        ),
        border = if (isSelected) {
            // The default outlined border is copied with only its width and brush changed, so any
            // other properties of that border stay as they are.
            CardDefaults.outlinedCardBorder().copy(
                width = 2.dp,
                brush = SolidColor(MaterialTheme.colorScheme.primary)
            )
        } else {
            null
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            VetSubjectIcon(vetSubject = species.icon())

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = species.displayName,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold
                    )
                )
                // The subtitle is built from the display name in lower case; a display name of
                // "Dog" gives "Optimized for dog ECG analysis".
                Text(
                    text = "Optimized for ${species.displayName.lowercase()} ECG analysis",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            
            if (isSelected) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = "Selected",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * Edits a custom preset's name, base species and detection parameters. It holds no values itself:
 * every field shows what was passed in and reports changes through a callback. Each field's lambda
 * captures the params of the current composition and copies only the nested section it touches
 * (signalProcessing, qrsDetection or pqrstDetection). Everything else stays as it was, so edits to
 * different fields accumulate through the parent's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomParamsContent(
    name: String,
    onNameChange: (String) -> Unit,
    baseSpecies: KnownSpecies,
    onBaseSpeciesChange: (KnownSpecies) -> Unit,
    params: SpeciesParams,
    onParamsChange: (SpeciesParams) -> Unit
) {
    // Only the menu's open flag is local. It has no key, so it survives recomposition but not
    // leaving the custom tab.
    var expanded by remember { mutableStateOf(false) }
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // Preset name
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Preset Name") },
            leadingIcon = {
                Icon(Icons.Default.Edit, contentDescription = null)
            },
            singleLine = true
        )
        
        // Base species selector
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it }
        ) {
            // The read-only field serves only as the menu anchor; menuAnchor() ties the menu's
            // position and open or close toggling to it.
            OutlinedTextField(
                value = baseSpecies.displayName,
                onValueChange = {},
                readOnly = true,
                label = { Text("Base Species Template") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor()
            )
            
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Every pick calls onBaseSpeciesChange, even when it is the species already shown.
                // In the parent that reloads the defaults, so re-choosing the current species is a
                // way to discard manual edits.
                KnownSpecies.entries.forEach { knownSpecies ->
                    DropdownMenuItem(
                        text = { Text(knownSpecies.displayName) },
                        onClick = {
                            onBaseSpeciesChange(knownSpecies)
                            expanded = false
                        }
                    )
                }
            }
        }
        
        HorizontalDivider()
        
        Text(
            text = "Detection Parameters",
            style = MaterialTheme.typography.titleMedium.copy(
                fontWeight = FontWeight.Bold
            ),
            color = MaterialTheme.colorScheme.primary
        )
        
        // Signal Processing
        Text(
            text = "Signal Processing",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        
        // Every parameter field is editable, so typing a valid value reports it through its change
        // callback. Changing the base species resets all params to that species' defaults.
        IntField(
            label = "Samples per Second",
            description = "ECG signal sampling rate (e.g., 500 for 500Hz)",
            value = params.signalProcessing.samplesPerSecond,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(signalProcessing = params.signalProcessing.copy(samplesPerSecond = it))) }
        
        // As in every field below, the outer copy keeps the other sections and the inner copy
        // keeps the section's other values, so one edit changes exactly one number.
        FloatField(
            label = "Median Filter Length",
            description = "Baseline estimation window in seconds",
            value = params.signalProcessing.medianLengthS,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(signalProcessing = params.signalProcessing.copy(medianLengthS = it))) }
        
        FloatField(
            label = "Power Line Frequency",
            description = "Expected power line interference frequency (Hz)",
            value = params.signalProcessing.powerLineFrequencyHz,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(signalProcessing = params.signalProcessing.copy(powerLineFrequencyHz = it))) }
        
        HorizontalDivider()

        Text(
            text = "QRS Detection",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        
        // QRS detection values go into the qrsDetection section, so they do not touch the signal
        // processing settings above.
        FloatField(
            label = "QRS Threshold",
            description = "Detection threshold for R-peaks",
            value = params.qrsDetection.threshold,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(qrsDetection = params.qrsDetection.copy(threshold = it))) }
        
        FloatField(
            label = "Peak Refractory Period",
            description = "Minimum time between R-peaks",
            value = params.qrsDetection.peakRefractoryPeriod,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(qrsDetection = params.qrsDetection.copy(peakRefractoryPeriod = it))) }
        
        FloatField(
            label = "Peak Detection Threshold",
            description = "QRS differential threshold",
            value = params.qrsDetection.peakDetectionThreshold,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(qrsDetection = params.qrsDetection.copy(peakDetectionThreshold = it))) }
        
        FloatField(
            label = "First Search Length",
            description = "Initial QRS search window",
            value = params.qrsDetection.firstSearchLength,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(qrsDetection = params.qrsDetection.copy(firstSearchLength = it))) }
        
        FloatField(
            label = "Stationary Condition Factor",
            description = "Rhythm stability threshold",
            value = params.qrsDetection.stationaryConditionFactor,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(qrsDetection = params.qrsDetection.copy(stationaryConditionFactor = it))) }
        
        // This count is an Int in the params, so it uses IntField. Input such as "2.5" is
        // therefore never reported as a value.
        IntField(
            label = "NRR-RR Stationary Count",
            description = "Non-regular rhythm detection count",
            value = params.qrsDetection.nrrRrStationaryCount,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(qrsDetection = params.qrsDetection.copy(nrrRrStationaryCount = it))) }
        
        HorizontalDivider()
        
        // P-QRS-T Detection
        Text(
            text = "P-QRS-T Detection",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        
        // The P-QRS-T settings are all Float values in the pqrstDetection section and follow the
        // same copy pattern as above.
        FloatField(
            label = "T-wave Start Searching",
            description = "Offset for T-wave search window",
            value = params.pqrstDetection.tStartSearching,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(tStartSearching = it))) }
        
        FloatField(
            label = "Maximum P-Q Length",
            description = "Maximum PR interval",
            value = params.pqrstDetection.maxPQ,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(maxPQ = it))) }
        
        FloatField(
            label = "Minimum P-Q Length",
            description = "Minimum PR interval",
            value = params.pqrstDetection.minPQ,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(minPQ = it))) }
        
        FloatField(
            label = "Maximum Q-R Length",
            description = "Maximum QR interval",
            value = params.pqrstDetection.maxQR,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(maxQR = it))) }
        
        FloatField(
            label = "Maximum R-S Length",
            description = "Maximum RS interval",
            value = params.pqrstDetection.maxRS,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(maxRS = it))) }
        
        FloatField(
            label = "Minimum Q-T Length",
            description = "Minimum QT interval",
            value = params.pqrstDetection.minQT,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(minQT = it))) }
        
        FloatField(
            label = "Maximum S-T Length",
            description = "Maximum ST interval",
            value = params.pqrstDetection.maxST,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(maxST = it))) }
        
        FloatField(
            label = "Maximum Q-T Length",
            description = "Maximum QT interval",
            value = params.pqrstDetection.maxQT,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(maxQT = it))) }
        
        FloatField(
            label = "Median Window Length",
            description = "Smoothing window for wave detection",
            value = params.pqrstDetection.medianWindowLength,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(medianWindowLength = it))) }
        
        FloatField(
            label = "Smoothing Threshold",
            description = "Wave peak detection threshold",
            value = params.pqrstDetection.smoothingThreshold,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(smoothingThreshold = it))) }
        
        FloatField(
            label = "Wave Smooth Window",
            description = "Smoothing window for wave boundaries",
            value = params.pqrstDetection.waveSmoothWindow,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(waveSmoothWindow = it))) }
        
        FloatField(
            label = "Refinement Window",
            description = "P-wave peak refinement window",
            value = params.pqrstDetection.refinementWindow,
            resetKey = baseSpecies,
            readOnly = false
        ) { onParamsChange(params.copy(pqrstDetection = params.pqrstDetection.copy(refinementWindow = it))) }
        
        // With the 20.dp arrangement gap, this leaves 28.dp of space below the last field, plus
        // the 16.dp padding, at the end of the scroll.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/**
 * Reusable dropdown for selecting a base template species.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BaseSpeciesDropdown(
    selected: KnownSpecies,
    onSelect: (KnownSpecies) -> Unit
) {
    // Keeps its own open flag; selecting an entry reports it and closes the menu in the same
    // click.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.fillMaxWidth()
    ) {
        // The field cannot be typed into; its text changes only when the caller passes a new
        // selected species.
        OutlinedTextField(
            value = selected.displayName,
            onValueChange = {},
            readOnly = true,
            label = { Text("Base Species Template") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor()
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            KnownSpecies.entries.forEach { species ->
                DropdownMenuItem(
                    text = { Text(species.displayName) },
                    onClick = {
                        onSelect(species)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Takes the dialog's state holders instead of their values. The click lambda can then be built
 * once and still read whatever the holders contain at the moment of the click.
 */
@Composable
private fun ApplyButton(
    isCustom: MutableState<Boolean>,
    customName: MutableState<String>,
    customBaseSpecies: MutableState<KnownSpecies>,
    customParams: MutableState<SpeciesParams>,
    selectedPreset: MutableState<KnownSpecies>,
    onApply: (SpeciesParams) -> Unit,
) {
    // The lambda is remembered, keyed on the holder objects and onApply, not on their values.
    // Typing or switching tabs therefore does not create a new lambda, and a new one is built only
    // when a different holder or callback is passed in.
    TextButton(
        onClick = remember(
            isCustom,
            customName,
            customBaseSpecies,
            customParams,
            selectedPreset,
            onApply,
        ) {
            {
                applyPreset(
                    onApply = onApply,
                    isCustom = isCustom,
                    customName = customName,
                    customBaseSpecies = customBaseSpecies,
                    customParams = customParams,
                    selectedPreset = selectedPreset,
                )
            }
        },
    ) { Text(stringResource(Res.string.apply_button)) }
}

/**
 * Shows the localized cancel text from the generated string resources and runs the given callback.
 */
@Composable
private fun DismissButton(onDismissRequest: () -> Unit) {
    TextButton(onClick = onDismissRequest) { Text(stringResource(Res.string.cancel_text)) }
}

/**
 * Lays out one row per species in SUPPORTED_BASE_SPECIES followed by one custom row, all in a
 * scrolling column. It reads the current values through the read helpers and passes on callbacks
 * that write back into the same holders. Each callback is remembered, keyed on the holders it
 * uses, so rows receive stable lambdas across recompositions.
 */
@Composable
private fun SpeciesParamsPresetDialogContent(
    isCustom: MutableState<Boolean>,
    customName: MutableState<String>,
    customBaseSpecies: MutableState<KnownSpecies>,
    customParams: MutableState<SpeciesParams>,
    selectedPreset: MutableState<KnownSpecies>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(Res.string.presets_text),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // A preset row counts as selected only while custom mode is off. When custom mode is on,
        // no preset row is highlighted even though selectedPreset still holds a species.
        for (species in SUPPORTED_BASE_SPECIES) {
            PresetRow(
                species = species,
                selected = !readIsCustom(isCustom) && readSelectedPreset(selectedPreset) == species,
                onSelect = remember(isCustom, selectedPreset, species) {
                    { selectPreset(species, isCustom, selectedPreset) }
                },
            )
        }

        // The base-species callback is given both the base species holder and the params holder,
        // since it is keyed on and passed both. The name and params callbacks each get only their
        // own holder.
        CustomRow(
            isCustom = readIsCustom(isCustom),
            customName = readCustomName(customName),
            customBaseSpecies = readCustomBaseSpecies(customBaseSpecies),
            customParams = readCustomParams(customParams),
            onSelectCustom = remember(isCustom) { { writeIsCustom(isCustom, true) } },
            onCustomNameChange = remember(customName) { { name -> updateCustomName(customName, name) } },
            onCustomBaseSpeciesChange =
                remember(
                    customBaseSpecies,
                    customParams,
                ) { { species -> updateCustomBaseSpecies(customBaseSpecies, customParams, species) } },
            onCustomParamsChange =
                remember(
                    customParams,
                ) { { params -> updateCustomParams(customParams, params) } },
        )
    }
}

private fun readCustomParams(customParams: MutableState<SpeciesParams>): SpeciesParams = customParams.value

/**
 * Replaces the whole params object, so callers must pass a complete copy rather than a partial
 * change.
 */
private fun writeCustomParams(
    customParams: MutableState<SpeciesParams>,
    params: SpeciesParams,
) {
    customParams.value = params
}

// Expanded content of a preset row: the species' default parameters, shown read-only.
@Suppress("MagicNumber")
@Composable
private fun AnimatedVisibilityScope.presetRowContent(species: KnownSpecies) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 48.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Defaults are recomputed from the species on each composition and shown read-only.
        // onParamsChange does nothing, so any change report from the form is dropped.
        SpeciesParamsForm(
            params = params(species.toSigProcSpecies()),
            resetKey = species,
            readOnly = true,
            onParamsChange = {},
        )
    }
}

// Expanded content of the custom row: name, base species and editable parameters.
@Suppress("LongParameterList", "MagicNumber")
@Composable
private fun AnimatedVisibilityScope.customRowContent(
    name: String,
    onNameChange: (String) -> Unit,
    baseSpecies: KnownSpecies,
    onBaseSpeciesChange: (KnownSpecies) -> Unit,
    params: SpeciesParams,
    onParamsChange: (SpeciesParams) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 48.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            label = { Text("Preset name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        BaseSpeciesDropdown(
            selected = baseSpecies,
            onSelect = onBaseSpeciesChange,
        )
        // Unlike the preset rows, this form is editable and its reports reach onParamsChange. The
        // base species is given as its reset key.
        SpeciesParamsForm(
            params = params,
            resetKey = baseSpecies,
            readOnly = false,
            onParamsChange = onParamsChange,
        )
    }
}

// Callbacks used by the parameter form; each copies the params with one changed value.
private fun changeFirstParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    // A flat copy on a top-level field. Only the named value changes, and the result goes straight
    // to onParamsChange without being stored here.
    onParamsChange(
        params.copy(
            pEndMs = value,
        ),
    )
}

private fun changeSecondParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(
        params.copy(
            ppTMinMs = value,
        ),
    )
}

private fun changeThirdParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(
        params.copy(
            tEndMs = value,
        ),
    )
}

private fun changeFourthParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(
        params.copy(
            qEndMs = value,
        ),
    )
}

/**
 * This and the next callback take Int values, matching the Int fields they copy into.
 */
private fun changeFifthParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Int,
) {
    onParamsChange(
        params.copy(
            ppZeroCrossing = value,
        ),
    )
}

private fun changeSixthParam(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Int,
) {
    onParamsChange(
        params.copy(
            tZeroCrossing = value,
        ),
    )
}

/**
 * Plain reads and writes of a holder. A write makes Compose recompose whatever reads that holder.
 */
private fun getDropdownExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setDropdownExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun getFloatFieldText(text: MutableState<String>): String = text.value

private fun setFloatFieldText(text: MutableState<String>, value: String) {
    text.value = value
}

private fun getIntFieldText(text: MutableState<String>): String = text.value

private fun setIntFieldText(text: MutableState<String>, value: String) {
    text.value = value
}

/**
 * Like the callbacks above, these three each change one top-level Float through copy and report
 * the new object.
 */
private fun onSpeciesParamsFormLowCutoffChanged(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(params.copy(lowCutoff = value))
}

private fun onSpeciesParamsFormHighCutoffChanged(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(params.copy(highCutoff = value))
}

private fun onSpeciesParamsFormRefractoryChanged(
    onParamsChange: (SpeciesParams) -> Unit,
    params: SpeciesParams,
    value: Float,
) {
    onParamsChange(params.copy(refractory = value))
}

// Keeps the raw text and only reports values that parse.
private fun onFloatFieldChange(
    text: MutableState<String>,
    newText: String,
    onValueChange: (Float) -> Unit,
) {
    // The raw text is stored before parsing so the field always shows exactly what was typed,
    // including input that is not yet a number, such as "" or "-".
    setFloatFieldText(text, newText)
    // Text that does not parse reports nothing, so "12a" stays on screen while the last valid
    // value remains in the params.
    newText.toFloatOrNull()?.let(onValueChange)
}

// Keeps the raw text and only reports values that parse.
private fun onIntFieldChange(
    text: MutableState<String>,
    newText: String,
    onValueChange: (Int) -> Unit,
) {
    // As with the float field, the typed text is always kept, whether or not it parses.
    setIntFieldText(text, newText)
    // toIntOrNull gives null for non-integers such as "2.5" and for values outside the Int range
    // such as "3000000000", so neither reaches onValueChange.
    newText.toIntOrNull()?.let(onValueChange)
}
