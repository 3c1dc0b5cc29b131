/*
 * Shows a dialog where the user picks one electrode inversion correction type from every entry of
 * ElectrodeInversionCorrectionType, appends it to a list, and removes entries from that list. The
 * public dialog wraps a private content view that holds the only local state: the pending
 * selection, kept with rememberSaveable, plus the scroll state. The list of applied corrections
 * belongs to the caller. The view only reads it and reports changes through onAddCorrectionRequest
 * and onRemoveCorrectionRequest, so nothing changes on screen until the caller passes back a new
 * list. Adding sends the selected type and then clears the selection, and removing sends the
 * zero-based position of the entry.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.LastPage
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.correction_applied
import zalnenex.app.generated.resources.correction_electrode_inversion
import zalnenex.app.generated.resources.correction_electrode_inversion_info_message
import zalnenex.app.generated.resources.la_left_forelimb
import zalnenex.app.generated.resources.ll_left_forelimb
import zalnenex.app.generated.resources.no_correction_selected
import zalnenex.app.generated.resources.ra_right_forelimb
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.views.InpBasicDialog
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

/**
 * The dialog is 480dp wide and at most 400dp tall, so longer content scrolls inside the content
 * view rather than growing the dialog.
 */
@Composable
fun EcgAnalysisElectrodeInversionCorrectionDialogView(
	corrections: List<ElectrodeInversionCorrectionType>,
	onAddCorrectionRequest: (ElectrodeInversionCorrectionType) -> Unit,
	onRemoveCorrectionRequest: (order: Int) -> Unit,
	onDismissRequest: () -> Unit
) {
	
	//--- Dialog
	
	InpBasicDialog(
		modifier = Modifier.width(480.dp).heightIn(max = 400.dp),
		onDismissRequest = onDismissRequest
	) {
		
		// The back arrow calls the same onDismissRequest that the dialog receives, so leaving by
		// the arrow and leaving by dismissing the dialog behave the same.
		TopAppBar(
			title = {
				Text(text = stringResource(Res.string.correction_electrode_inversion))
			},
			navigationIcon = {
				IconButton(onClick = onDismissRequest) {
					Icon(
						imageVector = Icons.AutoMirrored.Filled.ArrowBack,
						contentDescription = stringResource(Res.string.back_icon_description)
					)
				}
			}
		)
		
		// The corrections list and both callbacks are passed down unchanged, and the dialog adds
		// no behaviour of its own to them.
		EcgAnalysisElectrodeInversionCorrectionView(
			modifier = Modifier.fillMaxWidth(),
			corrections = corrections,
			onAddCorrectionRequest = onAddCorrectionRequest,
			onRemoveCorrectionRequest = onRemoveCorrectionRequest
		)
	}
	
}

/**
 * Lays out an info text, a card with the type options and an add button, then a card listing the
 * applied corrections. A scrollbar is overlaid on the right edge of the Box.
 */
@Composable
private fun EcgAnalysisElectrodeInversionCorrectionView(
	modifier: Modifier,
	corrections: List<ElectrodeInversionCorrectionType>,
	onAddCorrectionRequest: (ElectrodeInversionCorrectionType) -> Unit,
	onRemoveCorrectionRequest: (order: Int) -> Unit,
) {
	// The column and the scrollbar share one scroll state, and the adapter is built from it so the
	// scrollbar thumb follows the column's scroll position.
	val scrollState = rememberScrollState()
	val scrollbarAdapter = inpRememberScrollbarAdapter(scrollState)
	// Null means no type is pending. The add button is enabled only while this is non-null.
	val selectedCorrection = rememberSaveable { mutableStateOf<ElectrodeInversionCorrectionType?>(null) }
	
	Box(
		modifier = modifier
	) {
		
		// The horizontal padding equals the scrollbar thickness, which keeps the content from
		// sitting under the scrollbar drawn at CenterEnd of the same Box.
		Column(
			modifier = Modifier
				.fillMaxWidth()
				.padding(vertical = 8.dp)
				.padding(horizontal = inpLocalScrollbarStyle.current.thickness)
				.verticalScroll(state = scrollState),
			verticalArrangement = Arrangement.spacedBy(8.dp)
		) {
			
			// Information
			Text(
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 16.dp),
				text = stringResource(Res.string.correction_electrode_inversion_info_message),
				color = MaterialTheme.colorScheme.outline,
				style = MaterialTheme.typography.bodySmall,
			)
			
			// Options available & buttons
			Card(
				modifier = Modifier.fillMaxWidth(),
				shape = MaterialTheme.shapes.extraLarge
			) {
				// The minimum intrinsic height gives the row a fixed height, so the right column's
				// fillMaxHeight matches the option list. SpaceBetween then puts the tooltip at the
				// top and the add button at the bottom.
				Row(
					modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
					verticalAlignment = Alignment.Top,
					horizontalArrangement = Arrangement.spacedBy(8.dp)
				) {
					
					// Option types
					Column(
						modifier = Modifier
							.weight(1f)
							.selectableGroup(),
						verticalArrangement = Arrangement.Top,
						horizontalAlignment = Alignment.Start
					) {
						// There is one radio row per enum entry, in declaration order. The same
						// onClick is given to the row's selectable modifier and to its
						// RadioButton, so tapping either one toggles the selection.
						ElectrodeInversionCorrectionType.entries.forEach { type ->
							val selected = selectedCorrection.value == type
							val onClick = {
								onItemClicked(selected, type, selectedCorrection)
							}
							ElectrodeInversionCorrectionTypeItemView(
								modifier = Modifier
									.fillMaxWidth()
									.clip(MaterialTheme.shapes.medium)
									.selectable(
										selected = selected,
										role = Role.RadioButton,
										onClick = onClick
									)
									.padding(end = 8.dp),
								selected = selected,
								type = type,
								onClick = onClick
							)
						}
					}
					
					// Tooltip and add button
					Column(
						modifier = Modifier.fillMaxHeight().padding(end = 8.dp),
						verticalArrangement = Arrangement.SpaceBetween,
						horizontalAlignment = Alignment.End
					) {
						// The tooltip text is the three limb labels joined by newlines. The Info
						// icon inside it has a null content description.
						InpTooltipView(
							contentDescription = buildString {
								append(stringResource(Res.string.ra_right_forelimb))
								append("\n")
								append(stringResource(Res.string.la_left_forelimb))
								append("\n")
								append(stringResource(Res.string.ll_left_forelimb))
							},
							contentAlign = TextAlign.Start
						) {
							Icon(
								imageVector = Icons.Default.Info,
								contentDescription = null
							)
						}
						// The !! relies on the button being enabled only when a type is selected.
						// After the type is sent, the selection is cleared, so adding again needs
						// a fresh pick. This view does not stop a type that is already in the list
						// from being added again.
						TextButton(
							modifier = Modifier.align(Alignment.End),
							onClick = {
								selectedCorrection.value!!.let(onAddCorrectionRequest)
								selectedCorrection.value = null
							},
							enabled = selectedCorrection.value != null
						) {
							Icon(
								imageVector = Icons.AutoMirrored.Filled.LastPage,
								contentDescription = null
							)
						}
					}
				}
			}
			
			// List of applied corrections
			Text(
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 16.dp),
				text = stringResource(Res.string.correction_applied) + ":",
				color = MaterialTheme.colorScheme.outline,
				style = MaterialTheme.typography.bodySmall,
			)
			Card(
				modifier = Modifier.fillMaxWidth(),
				shape = MaterialTheme.shapes.extraLarge
			) {
				// Switches with an animation between the list and the empty-state message as the
				// corrections passed in by the caller change.
				AnimatedContent(
					targetState = corrections
				) {
					if(it.isNotEmpty()) {
						Column(
							modifier = Modifier.fillMaxWidth(),
							verticalArrangement = Arrangement.spacedBy(8.dp)
						) {
							// Rows show a one-based order, but removal passes the zero-based
							// index. For example, deleting the row labelled "2 :" calls
							// onRemoveCorrectionRequest(1).
							corrections.forEachIndexed { index, type ->
								ElectrodeInversionCorrectionItemView(
									modifier = Modifier
										.fillMaxWidth()
										.padding(horizontal = 16.dp),
									order = index + 1,
									correction = type,
									onRemoveCorrectionRequest = { onRemoveCorrectionRequest(index) }
								)
							}
						}
					}
					else {
						// Shown when the caller's list is empty, such as before any correction has
						// been added.
						Text(
							modifier = Modifier.fillMaxWidth().padding(16.dp),
							text = stringResource(Res.string.no_correction_selected),
							color = MaterialTheme.colorScheme.outline,
							textAlign = TextAlign.Center,
							style = MaterialTheme.typography.bodySmall,
						)
					}
				}
			}
		}
		
		//--- Scrollbar
		InpScrollbarView(
			modifier = Modifier.align(Alignment.CenterEnd),
			adapter = scrollbarAdapter,
			isVertical = true
		)
	}
	
}

/**
 * Toggles the pending selection. Tapping the type that is already selected clears it to null,
 * while tapping any other type replaces it. For example, with A selected, tapping A gives null and
 * tapping B gives B.
 */
private fun onItemClicked(
	selected: Boolean,
	type: ElectrodeInversionCorrectionType,
	selectedCorrection: MutableState<ElectrodeInversionCorrectionType?>
) {
	selectedCorrection.value = if(selected) { null } else { type }
}

/**
 * Displays one option as a radio button followed by the type's title. Selection state and the
 * click handler come from the caller, so this row holds no state of its own.
 */
@Composable
private fun ElectrodeInversionCorrectionTypeItemView(
	modifier: Modifier,
	selected: Boolean,
	type: ElectrodeInversionCorrectionType,
	onClick: () -> Unit
) {
	Row(
		modifier = modifier,
		verticalAlignment = Alignment.CenterVertically
	) {
		RadioButton(
			selected = selected,
			onClick = onClick
		)
		Text(
			text = type.title,
			style = MaterialTheme.typography.bodySmall
		)
	}
	
}

/**
 * Displays one applied correction as its order label, its title stretched over the remaining width
 * by weight, and a delete button that calls the removal callback bound to this row.
 */
@Composable
private fun ElectrodeInversionCorrectionItemView(
	modifier: Modifier,
	order: Int,
	correction: ElectrodeInversionCorrectionType,
	onRemoveCorrectionRequest: () -> Unit
) {
	Row(
		modifier = modifier,
		horizontalArrangement = Arrangement.spacedBy(4.dp),
		verticalAlignment = Alignment.CenterVertically
	) {
		// Renders the order followed by a space and a colon, for example "3 :" for order 3.
		Text(
			text = "$order :",
			style = MaterialTheme.typography.bodySmall
		)
		Text(
			modifier = Modifier.weight(1f),
			text = correction.title,
			style = MaterialTheme.typography.bodySmall
		)
		IconButton(onClick = onRemoveCorrectionRequest) {
			Icon(
				imageVector = Icons.Default.Delete,
				contentDescription = null
			)
		}
	}
	
}
