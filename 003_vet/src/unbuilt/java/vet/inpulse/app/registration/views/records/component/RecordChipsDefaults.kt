/*
 * Holds one chip style per record kind: an icon composable, container and content colors, and a
 * border builder that takes the chip's selected flag. The three known record kinds take their
 * colors from theme getters and draw a 2 dp border. UNKNOWN uses fixed grays and the default
 * filter chip border.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.getAnestheticChipBackgroundColor
import vet.inpulse.app.theme.getAnestheticChipContentColor
import vet.inpulse.app.theme.getEcgChipBackgroundColor
import vet.inpulse.app.theme.getEcgChipContentColor
import vet.inpulse.app.theme.getNibpChipBackgroundColor
import vet.inpulse.app.theme.getNibpChipContentColor

/**
 * The colors are computed once, when each constant is initialized, while icon and border are
 * lambdas that run later inside composition.
 */
internal enum class RecordChipsDefaults(
  val icon: @Composable () -> Unit,
  val containerColor: Color,
  val contentColor: Color,
  val border: @Composable (Boolean) -> BorderStroke,
) {
  /**
   * The border lambda's argument is the selected state, so a selected chip gets the full content
   * color and an unselected one the same color at alpha 0.4.
   */
  ANESTHETIC_RECORD(
    icon = { AnestheticRecordChipIcon() },
    containerColor = getAnestheticChipBackgroundColor(),
    contentColor = getAnestheticChipContentColor(),
    border = { FilterChipDefaults.filterChipBorder(
      borderWidth = 2.dp,
      enabled = true,
      selected = it,
      borderColor = getAnestheticChipContentColor().copy(alpha = 0.4f),
      selectedBorderColor = getAnestheticChipContentColor())
    },
  ),

  NIBP_RECORD(
    icon = { NibpRecordChipIcon() },
    containerColor = getNibpChipBackgroundColor(),
    contentColor = getNibpChipContentColor(),
    border = { FilterChipDefaults.filterChipBorder(
      borderWidth = 2.dp,
      enabled = true,
      selected = it,
      borderColor = getNibpChipContentColor().copy(alpha = 0.4f),
      selectedBorderColor = getNibpChipContentColor())
    },
  ),

  ECG_RECORD(
    icon = { EcgRecordChipIcon() },
    containerColor = getEcgChipBackgroundColor(),
    contentColor = getEcgChipContentColor(),
    border = { FilterChipDefaults.filterChipBorder(
      borderWidth = 2.dp,
      enabled = true,
      selected = it,
      borderColor = getEcgChipContentColor().copy(alpha = 0.4f),
      selectedBorderColor = getEcgChipContentColor())
    },
  ),

  /**
   * The hex literals are ARGB with alpha FF, so both grays are opaque; width and colors of the
   * border come from FilterChipDefaults.
   */
  UNKNOWN(
    icon = { UnknownRecordChipIcon() },
    containerColor = Color(0xFFF2F2F2),
    contentColor = Color(0xFF9E9E9E),
    border = {
      FilterChipDefaults.filterChipBorder(
        enabled = true,
        selected = it
      ) },
  ),
}
