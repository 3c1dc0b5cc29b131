/*
 * Draws an acquisition top bar with a logo, a countdown to the next measurement in automatic mode,
 * and a right-hand cluster for patient, connection, battery, theme, picture-in-picture and exit.
 * Every value shown comes in as a parameter, and every user action goes back out through a
 * callback lambda. The only state kept here is the measured width. Together with the mode, that
 * width decides a compact flag that hides text labels while keeping icons and the countdown
 * visible.
 */
package vet.inpulse.app.acquisition.nibp.views.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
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
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ic_inpulse
import zalnenex.app.generated.resources.next_measurement_in
import vet.inpulse.app.shared.utils.icon
import vet.inpulse.app.shared.views.BatteryInfoView
import vet.inpulse.app.shared.views.PatientInfoView
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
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
  // One size shared by most icons and by the connection spinner, so swapping an icon for the
  // spinner does not shift the row.
  val iconSize = 32.dp
  // Starts at 0.dp, which counts as compact under both thresholds until the real width is assigned
  // inside BoxWithConstraints.
  var width by remember { mutableStateOf(0.dp) }

  // The layout of the top bar depends on the available width and on the
  // acquisition mode (automatic/manual).
  val compactMode = remember(width) {
    derivedStateOf {
      if (isAutomaticMode) {
        width <= 840.dp
      } else {
        width <= 470.dp
      }
    }
  }

  // BoxWithConstraints exposes maxWidth from the incoming constraints, which is the only source of
  // the width used by the compact rule.
  BoxWithConstraints {

    // Copies the constraint into the state that compactMode reads, so layout changes such as
    // rotation or resizing flip the compact flag.
    width = maxWidth

    // The title slot is left empty. All content sits in actions, where a full-width SpaceBetween
    // row spreads the logo, the countdown and the right cluster across the bar.
    TopAppBar(
      title = {},
      modifier = modifier
        .height(100.dp)
        .padding(vertical = 8.dp),
      actions = {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Image(
            painter = painterResource(Res.drawable.ic_inpulse),
            contentDescription = null,
            modifier = Modifier.size(48.dp)
          )

          // The countdown group animates in and out with the mode, so manual mode gives its space
          // back to the rest of the row.
          AnimatedVisibility(isAutomaticMode) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(4.dp),
              verticalAlignment = Alignment.CenterVertically
            ) {
              Icon(
                imageVector = Icons.Outlined.HourglassTop,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
              )
              // In compact mode only the label is hidden; the countdown stays readable.
              AnimatedVisibility(visible = !compactMode.value) {
                Text(
                  text = stringResource(Res.string.next_measurement_in),
                  style = MaterialTheme.typography.bodyLarge
                )
              }
              // Minutes and zero-padded seconds, e.g. "4:05"; a null duration renders empty.
              Text(
                text = timeToNextNibpMeasurement?.toComponents { minutes, seconds, _ ->
                  "$minutes:${seconds.toString().padStart(2, '0')}"
                } ?: "",
                style = MaterialTheme.typography.bodyLarge
              )
            }
          }

          Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The modifier order matters. Clip comes before clickable so the touch ripple follows
            // the rounded shape, and padding comes after it so the padded area is still clickable.
            PatientInfoView(
              modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable { onOpenPatientInfoRequest() }
                .padding(4.dp),
              icon = { color ->
                Icon(
                  imageVector = species.icon,
                  contentDescription = null,
                  tint = color,
                  modifier = Modifier.size(iconSize)
                )
              },
              text = patientName.takeIf { it.isNotBlank() } ?: "-",
              breed = breed,
              customSpeciesName = customSpeciesName,
              species = species,
              showNames = !compactMode.value
            )

            // A null icon means no settled connection state, so a spinner of the same size takes
            // its place.
            AnimatedContent(targetState = connectionStateIcon) {
              if (it != null) {
                // Long-press opens the debug values; a plain tap does nothing and shows no
                // feedback.
                Icon(
                  imageVector = it,
                  contentDescription = null,
                  modifier = Modifier
                    .combinedClickable(
                      interactionSource = null,
                      indication = null,
                      onLongClick = onShowDebugValuesLongClick,
                      onClick = {}
                    )
                    .size(iconSize)
                )
              } else {
                CircularProgressIndicator(modifier = Modifier.size(iconSize))
              }
            }

            // The connection message shares the compact flag with the patient names, so both
            // labels disappear together when width is short.
            AnimatedVisibility(visible = !compactMode.value) {
              Text(
                text = connectionStateMessage,
                style = MaterialTheme.typography.bodyLarge
              )
            }

            // Battery status appears only when a reading exists
            if (batteryInfo != null) {
              BatteryInfoView(batteryInfo = batteryInfo)
            }

            // Only forwards the tap; the theme itself is switched by whoever supplies
            // onToggleDarkMode.
            IconButton(onClick = onToggleDarkMode) {
              Icon(
                imageVector = Icons.Default.BrightnessMedium,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
              )
            }

            // Picture-in-picture is offered only on Android
            if (NativePlatform.current == KotlinPlatform.Android) {
              // This icon has no explicit size, so it uses the default icon size rather than
              // iconSize.
              IconButton(onClick = enterPipModeRequest) {
                Icon(
                  imageVector = Icons.Default.PictureInPicture,
                  contentDescription = null
                )
              }
            }

            // Exit is the last item in the row, so it sits at the far trailing edge of the bar.
            IconButton(onClick = onFinishAcquisitionRequest) {
              Icon(
                imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
              )
            }
          }
        }
      }
    )
  }
}

@Preview
@Composable
fun NibpTopBarViewPreview() {
  MaterialTheme {
  }
}
