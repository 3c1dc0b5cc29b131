/*
 * Holds the visual style of a filter chip for each record kind: a leading icon, container and
 * content colors, and a border builder that takes the chip's selected state. A chip composable
 * picks one entry and reads its fields. The icon and border are composable lambdas, so they must
 * be invoked inside composition. The border is rebuilt from the selection flag on each call rather
 * than stored once.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.help
import zalnenex.app.generated.resources.ic_anesthetic_small
import zalnenex.app.generated.resources.ic_ecg_small
import zalnenex.app.generated.resources.ic_nibp_small
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.theme.anestheticChipBackgroundColor
import vet.inpulse.app.theme.anestheticChipContentColor
import vet.inpulse.app.theme.ecgChipBackgroundColor
import vet.inpulse.app.theme.ecgChipContentColor
import vet.inpulse.app.theme.nibpChipBackgroundColor
import vet.inpulse.app.theme.nibpChipContentColor

/**
 * Icon and border are lambdas rather than plain values because painterResource and
 * filterChipBorder are composable and can only run during composition.
 */
internal enum class RecordChipsDefaults(
    val icon: @Composable () -> Unit,
    val containerColor: Color,
    val contentColor: Color,
    val border: @Composable (Boolean) -> BorderStroke,
) {
    /**
     * Each of the three known kinds follows the same pattern. The icon gets 8 dp padding and a
     * null contentDescription, so screen readers treat it as decorative. The border is 2 dp in the
     * kind's content color, drawn at 0.4 alpha when unselected and at full opacity when selected.
     * Selection therefore changes only the border's opacity, never its width.
     */
    ANESTHETIC_RECORD(
        icon = {
            Icon(
                painter = painterResource(Res.drawable.ic_anesthetic_small),
                contentDescription = null,
                modifier = Modifier.padding(8.dp),
            )
        },
        containerColor = anestheticChipBackgroundColor,
        contentColor = anestheticChipContentColor,
        border = { selected ->
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = anestheticChipContentColor.copy(alpha = 0.4f),
                selectedBorderColor = anestheticChipContentColor,
                borderWidth = 2.dp,
                selectedBorderWidth = 2.dp
            )
        }
    ),
    NIBP_RECORD(
        icon = {
            Icon(
                painter = painterResource(Res.drawable.ic_nibp_small),
                contentDescription = null,
                modifier = Modifier.padding(8.dp)
            )
        },
        containerColor = nibpChipBackgroundColor,
        contentColor = nibpChipContentColor,
        border = { selected ->
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = nibpChipContentColor.copy(alpha = 0.4f),
                selectedBorderColor = nibpChipContentColor,
                borderWidth = 2.dp,
                selectedBorderWidth = 2.dp
            )
        }
    ),
    ECG_RECORD(
        icon = {
            Icon(
                painter = painterResource(Res.drawable.ic_ecg_small),
                contentDescription = null,
                modifier = Modifier.padding(8.dp)
            )
        },
        containerColor = ecgChipBackgroundColor,
        contentColor = ecgChipContentColor,
        border = { selected ->
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = ecgChipContentColor.copy(alpha = 0.4f),
                selectedBorderColor = ecgChipContentColor,
                borderWidth = 2.dp,
                selectedBorderWidth = 2.dp
            )
        }
    ),
    /**
     * Fallback style using the help icon and fixed literal colors in place of theme values. Its
     * border passes only the enabled and selected flags, so colors and width come from the library
     * defaults.
     */
    UNKNOWN(
        icon = {
            Icon(
                painter = painterResource(Res.drawable.help),
                contentDescription = null,
                modifier = Modifier.padding(8.dp)
            )
        },
        containerColor = Color(0xFFF2F2F2),
        contentColor = Color(0xFF9E9E9E),
        border = { selected ->
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected
            )
        }
    ),
}
