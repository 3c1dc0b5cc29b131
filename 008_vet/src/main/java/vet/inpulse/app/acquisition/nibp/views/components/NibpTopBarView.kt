package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NibpTopBarView(
  modifier: Modifier = Modifier,
  isAutomaticMode: Boolean,
  timeToNextNibpMeasurement: Duration?,
  batteryInfo: BatteryInfoModel?,
  connectionStateMessage: String,
  connectionStateIcon: ImageVector?,
  species: KnownSpecies,
  customSpeciesName: String?,
  patientName: String,
  breed: String?,
  onOpenPatientInfoRequest: () -> Unit,
  onFinishAcquisitionRequest: () -> Unit,
  onToggleDarkMode: () -> Unit,
  onShowDebugValuesLongClick: () -> Unit,
  enterPipModeRequest: () -> Unit
) {
  val iconSize = 32.dp
  // Starts at 0dp, so the first composition is always compact until the real width is known.
  var width by remember { mutableStateOf(0.dp) }

  // The layout of the top bar depends on the available width and on the
  // acquisition mode (automatic/manual).
  val compactMode = remember(width) {
    // remember is keyed only on width, so a change of isAutomaticMode alone keeps the previous
    // derived value until width changes too.
    derivedStateOf {
      // Automatic mode shows more items (such as the countdown to the next measurement), so it
      // needs a wider bar before leaving compact mode: a 600dp bar is compact in automatic mode
      // but not in manual mode.
      if (isAutomaticMode) {
        width <= 840.dp
      } else {
        width <= 470.dp
      }
    }
  }

  BoxWithConstraints {

    // Writing state during composition feeds the measured width back into compactMode; when
    // maxWidth changes, the width state changes and the remember(width) key recreates the derived
    // state on the next recomposition.
    width = maxWidth

    TopAppBar(
      title = {},
      modifier = modifier
        .height(100.dp)
        .padding(vertical = 8.dp),
      actions = nibpTopBarActions(
        isAutomaticMode = isAutomaticMode,
        iconSize = iconSize,
        timeToNextNibpMeasurement = timeToNextNibpMeasurement,
        compactMode = compactMode,
        patientName = patientName,
        onOpenPatientInfoRequest = onOpenPatientInfoRequest,
        breed = breed,
        customSpeciesName = customSpeciesName,
        species = species,
        connectionStateIcon = connectionStateIcon,
        batteryInfo = batteryInfo,
        onToggleDarkMode = onToggleDarkMode,
        enterPipModeRequest = enterPipModeRequest,
        onFinishAcquisitionRequest = onFinishAcquisitionRequest,
        onShowDebugValuesLongClick = onShowDebugValuesLongClick,
        connectionStateMessage = connectionStateMessage
      )
    )
  }
}

@Preview
@Composable
fun NibpTopBarViewPreview() {
  // Empty theme body: the preview renders nothing.
  MaterialTheme {
  }
}
