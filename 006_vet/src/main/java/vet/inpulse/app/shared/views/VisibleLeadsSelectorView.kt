/*
 * Lets the user choose which ECG leads are visible, either inline when the available width is
 * large enough or in a popup opened from an icon button when it is not. VisibleLeadsSelectorView
 * measures the width and picks the mode. LeadFields splits the leads into groups according to the
 * ECG data type. LeadGroupView draws one toggle card for a whole group plus one card per lead, and
 * LeadsSelectorItemView draws a single card. No level stores the selection itself: every tap sends
 * a complete Set<EcgLead> up through onSelectedLeadsChanged, and the cards only change once the
 * caller passes that set back in as selectedEcgLeads.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MedicalInformation
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.bipolar_name
import zalnenex.app.generated.resources.ecg_data_type_bipolars_pre
import zalnenex.app.generated.resources.ecg_data_type_bipolars_precordials
import zalnenex.app.generated.resources.ecg_data_type_pad
import zalnenex.app.generated.resources.holter
import zalnenex.app.generated.resources.monopolar_name
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.koin.compose.koinInject
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgDataType.BIPOLARS_WITH_1_PRECORDIAL
import vet.inpulse.miroza.core.device.data.EcgDataType.BIPOLARS_WITH_6_PRECORDIALS
import vet.inpulse.miroza.core.device.data.EcgDataType.BIPOLARS_WITH_PAD
import vet.inpulse.miroza.core.device.data.EcgDataType.XYZ

/**
 * Holds only the popup flag; the selection comes entirely from selectedEcgLeads, and every change
 * is forwarded unchanged to onSelectedLeadsChanged.
 */
@Composable
fun VisibleLeadsSelectorView(
  modifier: Modifier = Modifier,
  ecgDataType: EcgDataType,
  selectedEcgLeads: Set<EcgLead>,
  layoutWidth: Dp = 870.dp,
  onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
) {
  // The button sets this to true; it is cleared by a dismiss request, by a tap on the popup
  // backdrop, or during composition once the width reaches layoutWidth.
  var showLeadsDialog by remember { mutableStateOf(false) }

  BoxWithConstraints {
    // The fields are shown inline when the available width reaches layoutWidth
    val isDialogVisible = maxWidth >= layoutWidth

    // Close the popup once the fields fit inline
    if (isDialogVisible) {
      showLeadsDialog = false
    }

    // While isDialogVisible is true, the flag was cleared just above in the same composition, so
    // these inline fields normally get isOnDialog false and use the wrapped-size modifiers.
    AnimatedVisibility(isDialogVisible) {
      Row(
        modifier = modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        LeadFields(
          ecgDataType = ecgDataType,
          selectedLeads = selectedEcgLeads,
          isOnDialog = showLeadsDialog,
          onSelectedLeadsChanged = onSelectedLeadsChanged
        )
      }
    }

    // This is the exact opposite of the condition above, so outside of animations exactly one of
    // the inline row and the button is shown. For example, 600dp against the default 870dp shows
    // only the button.
    AnimatedVisibility(maxWidth < layoutWidth) {
      Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The button only opens the popup; closing it is handled by the popup and its backdrop.
        Button(
          onClick = { showLeadsDialog = true }
        ) {
          Icon(
            imageVector = Icons.Filled.MedicalInformation,
            contentDescription = null
          )
        }
      }
    }
  }

  // Kept across recompositions so the backdrop clickable below can be given a null indication,
  // which means no ripple over the whole screen.
  val interactionSource = remember { MutableInteractionSource() }

  if (showLeadsDialog) {
    // Declared outside BoxWithConstraints, so the popup content is not limited by the width that
    // was measured there; a dismiss request such as a back press clears the flag.
    Popup(
      onDismissRequest = { showLeadsDialog = false },
    ) {
      // The full-size box catches taps outside the fields and closes the popup; a tap on a card
      // goes to that card's own clickable instead.
      Box(
        modifier = Modifier.clickable(interactionSource, null) { showLeadsDialog = false }.fillMaxSize(),
        contentAlignment = Alignment.Center
      ) {
        // Max intrinsic width lets the fillMaxWidth groups used in dialog mode all stretch to the
        // width of the widest group.
        Column(
          modifier = Modifier.width(IntrinsicSize.Max),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.Top
        ) {
          // The popup exists only while showLeadsDialog is true, so these fields are always drawn
          // in dialog mode.
          LeadFields(
            ecgDataType = ecgDataType,
            selectedLeads = selectedEcgLeads,
            isOnDialog = showLeadsDialog,
            onSelectedLeadsChanged = onSelectedLeadsChanged
          )
        }
      }
    }
  }
}

/**
 * Emits its groups without a container of its own, so the caller's Row (inline) or Column (popup)
 * decides how they are arranged.
 */
@Composable
fun LeadFields(
  ecgDataType: EcgDataType,
  selectedLeads: Set<EcgLead>,
  isOnDialog: Boolean,
  onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
) {
  val wrapWidthAndHeightModifier = Modifier
    .width(IntrinsicSize.Max)
    .height(IntrinsicSize.Min)

  // In the popup, groups fill the column so they share one width; inline, each group wraps its
  // content.
  val firstAndSecondLeadGroupModifier = if (isOnDialog) {
    Modifier.fillMaxWidth()
  } else {
    wrapWidthAndHeightModifier
  }

  when (ecgDataType) {
    // XYZ has a single group and passes the callback straight through, so the new selection is
    // exactly the holter leads chosen in this group.
    XYZ -> {
      LeadGroupView(
        modifier = firstAndSecondLeadGroupModifier,
        leadGroupName = stringResource(Res.string.holter),
        groupIsSelected = selectedLeads.containsAll(EcgLead.getHolter()),
        leadsOfGroup = EcgLead.getHolter(),
        selectedLeads = selectedLeads,
        isOnDialog = isOnDialog,
        onSelectedLeadsChanged = onSelectedLeadsChanged
      )
    }

    BIPOLARS_WITH_6_PRECORDIALS,
    BIPOLARS_WITH_1_PRECORDIAL,
    BIPOLARS_WITH_PAD,
    -> {
      // The XYZ branches exist only to make the when exhaustive; the outer branch has already
      // excluded XYZ, so they are never reached.
      val precordials = when (ecgDataType) {
        BIPOLARS_WITH_6_PRECORDIALS -> EcgLead.getPrecordials()
        BIPOLARS_WITH_1_PRECORDIAL -> setOf(EcgLead.V1)
        BIPOLARS_WITH_PAD -> setOf(EcgLead.PAD)
        XYZ -> error("unreachable")
      }
      val precordialGroupName = when (ecgDataType) {
        BIPOLARS_WITH_6_PRECORDIALS -> stringResource(Res.string.ecg_data_type_bipolars_precordials)
        BIPOLARS_WITH_1_PRECORDIAL -> stringResource(Res.string.ecg_data_type_bipolars_pre)
        BIPOLARS_WITH_PAD -> stringResource(Res.string.ecg_data_type_pad)
        XYZ -> error("unreachable")
      }

      // Splits the current selection into three subsets by group membership. The group callbacks
      // rebuild the full set from these subsets only, so any selected lead that belongs to none of
      // the three sets is dropped on the next change.
      val bipolarSelectedLeads by derivedStateOf {
        selectedLeads.filter { it in EcgLead.getBipolars() }.toSet()
      }

      val monopolarSelectedLeads by derivedStateOf {
        selectedLeads.filter { it in EcgLead.getMonopolars() }.toSet()
      }

      val precordialSelectedLeads by derivedStateOf {
        selectedLeads.filter { it in precordials }.toSet()
      }

      // Each flag is true only when every lead of its group is selected; with BIPOLARS_WITH_PAD,
      // precordialIsSelected is true exactly when PAD is in the selection.
      val allBipolarSelected = EcgLead.getBipolars().all { it in bipolarSelectedLeads }

      val allMonopolarSelected = EcgLead.getMonopolars().all { it in monopolarSelectedLeads }

      val precordialIsSelected = precordials.all { it in precordialSelectedLeads }

      // The callback joins the new bipolar subset with the current monopolar and precordial
      // subsets, so changing one group leaves the other two unchanged.
      LeadGroupView(
        modifier = firstAndSecondLeadGroupModifier,
        leadGroupName = stringResource(Res.string.bipolar_name),
        groupIsSelected = allBipolarSelected,
        leadsOfGroup = EcgLead.getBipolars(),
        selectedLeads = bipolarSelectedLeads,
        isOnDialog = isOnDialog,
        onSelectedLeadsChanged = {
          onSelectedLeadsChanged.invoke(it + monopolarSelectedLeads + precordialSelectedLeads)
        }
      )
      Spacer(Modifier.height(8.dp))
      LeadGroupView(
        modifier = firstAndSecondLeadGroupModifier,
        leadGroupName = stringResource(Res.string.monopolar_name),
        groupIsSelected = allMonopolarSelected,
        leadsOfGroup = EcgLead.getMonopolars(),
        selectedLeads = monopolarSelectedLeads,
        isOnDialog = isOnDialog,
        onSelectedLeadsChanged = {
          onSelectedLeadsChanged.invoke(bipolarSelectedLeads + it + precordialSelectedLeads)
        }
      )
      Spacer(Modifier.height(8.dp))
      // A single precordial (V1 or PAD) fills the height inline, so its lone card matches the
      // height of the row, and fills the width in the popup. Six precordials wrap their content
      // like a normal group.
      val thirdGroupModifier = if (precordials.size == 1) {
        if (isOnDialog) Modifier.fillMaxWidth() else Modifier.fillMaxHeight()
      } else {
        Modifier.width(IntrinsicSize.Max).height(IntrinsicSize.Min)
      }
      LeadGroupView(
        modifier = thirdGroupModifier,
        leadGroupName = precordialGroupName,
        groupIsSelected = precordialIsSelected,
        leadsOfGroup = precordials,
        selectedLeads = precordialSelectedLeads,
        isOnDialog = isOnDialog,
        onSelectedLeadsChanged = {
          onSelectedLeadsChanged.invoke(bipolarSelectedLeads + monopolarSelectedLeads  + it)
        }
      )
    }
  }
}

/**
 * The group card selects or clears the whole group, and each lead card adds or removes one lead;
 * both report only this group's subset.
 */
@Composable
fun LeadGroupView(
  modifier: Modifier = Modifier,
  leadGroupName: String,
  groupIsSelected: Boolean,
  leadsOfGroup: Set<EcgLead>,
  selectedLeads: Set<EcgLead>,
  isOnDialog: Boolean,
  onSelectedLeadsChanged: (Set<EcgLead>) -> Unit,
) {
  val preferences = koinInject<AppPreferences>()
  // Collected as state, so lead labels redraw with the other naming when the Cabrera preference
  // changes.
  val useCabrera by preferences.useCabreraSystem.collectAsState()

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start
  ) {
    val groupWithSingleLead = leadsOfGroup.size == 1
    // A single-lead card shown inline fills the height to line up with taller neighbouring groups;
    // every other case fills the width of the column.
    val firstGroupModifiers = if (groupWithSingleLead && !isOnDialog) {
      Modifier.fillMaxHeight()
    } else {
      Modifier.fillMaxWidth()
    }

    // Tapping the group card when the group is only partly selected selects all of it. For
    // example, with 2 of 3 leads selected, one tap sends all 3, and a second tap sends an empty
    // set.
    LeadsSelectorItemView(
      modifier = firstGroupModifiers,
      selected = groupIsSelected,
      cardName = leadGroupName,
      onCardSelected = {
        if (groupIsSelected) {
          onSelectedLeadsChanged.invoke(emptySet())
        } else {
          onSelectedLeadsChanged.invoke(leadsOfGroup)
        }
      },
    )

    // For a single-lead group, the group card already stands for that lead, so no row of lead
    // cards is drawn.
    if (groupWithSingleLead) return@Column

    val secondGroupModifiers = Modifier.align(Alignment.CenterHorizontally)

    Row(
      modifier = secondGroupModifiers,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      // Cards follow the iteration order of leadsOfGroup. Each card toggles its lead within this
      // group's subset, and the parent then merges that subset back into the full selection.
      leadsOfGroup.forEach { lead ->
        val isSelected = selectedLeads.contains(lead)
        LeadsSelectorItemView(
          selected = isSelected,
          cardName = lead.displayName(useCabrera),
          onCardSelected = {
            if (isSelected) {
              onSelectedLeadsChanged.invoke(selectedLeads - lead)
            } else {
              onSelectedLeadsChanged.invoke(selectedLeads + lead)
            }
          },
        )
      }
    }
  }
}


/**
 * selected drives the border, background and text colours together; unselected cards get an
 * Unspecified border colour. The text is a single line without wrapping, so the width of the card
 * follows the length of the name.
 */
@Composable
fun LeadsSelectorItemView(
  modifier: Modifier = Modifier,
  selected: Boolean,
  cardName: String,
  onCardSelected: () -> Unit,
) {
  // clip comes before border, clickable and background, so the outline, the ripple and the fill
  // are all cut to the small shape.
  Box(
    modifier = modifier
      .shadow(1.dp, MaterialTheme.shapes.small)
      .clip(MaterialTheme.shapes.small)
      .border(
        1.dp,
        if (selected) MaterialTheme.colorScheme.primary else Color.Unspecified,
        MaterialTheme.shapes.small
      )
      .clickable { onCardSelected.invoke() }
      .background(
        if (selected) {
          MaterialTheme.colorScheme.primaryContainer
        } else {
          MaterialTheme.colorScheme.surfaceBright
        }
      ),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = cardName,
      modifier = Modifier.padding(4.dp),
      color = if (selected) {
        MaterialTheme.colorScheme.onPrimaryContainer
      } else {
        MaterialTheme.colorScheme.onSurface
      },
      style = MaterialTheme.typography.bodyMedium,
      textAlign = TextAlign.Center,
      softWrap = false,
      maxLines = 1
    )
  }
}

@Preview
@Composable
fun LeadFieldsPreview() {
  AppTheme(false) {
  }
}

/**
 * Wires a data-type dropdown and the selector to two MutableStateFlows. It starts with the bipolar
 * leads selected and the six-precordial type, and each callback writes back into its flow, which
 * closes the loop the selector depends on.
 */
@Preview
@Composable
fun VisibleLeadsSelectorViewPreview() {
  val visibleLeads = MutableStateFlow(EcgLead.getBipolars().toSet())
  val ecgDataType = MutableStateFlow(BIPOLARS_WITH_6_PRECORDIALS)
  val selectedEcgDataType by ecgDataType.collectAsState()
  var popupOffset by remember { mutableStateOf(IntOffset.Zero) }

  AppTheme(false) {
    Surface(
      modifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        GenericListDropdownMenu(
          modifier = Modifier.onPlaced {
            popupOffset = IntOffset(it.size.width, it.size.height * 2)
          },
          value = selectedEcgDataType,
          items = EcgDataType.entries,
          getItemText = { it.name },
          onItemSelected = { newEcgDataType ->
            ecgDataType.update { newEcgDataType }
          }
        )

        // No layoutWidth is given, so the 870dp default decides whether the preview shows the
        // inline fields or the button.
        VisibleLeadsSelectorView(
          ecgDataType = selectedEcgDataType,
          selectedEcgLeads = visibleLeads.collectAsState().value,
          onSelectedLeadsChanged = { leads ->
            visibleLeads.update { leads }
          }
        )
      }
    }
  }
}
