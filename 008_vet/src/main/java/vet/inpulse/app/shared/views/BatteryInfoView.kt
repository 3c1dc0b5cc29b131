/*
 * Draws a compact battery indicator from a BatteryInfoModel. The charge is clamped, then mapped to
 * one of six Material icons, and the icon is shown next to a percentage text, both tinted with the
 * same colour.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Battery0Bar
import androidx.compose.material.icons.filled.Battery2Bar
import androidx.compose.material.icons.filled.Battery4Bar
import androidx.compose.material.icons.filled.Battery6Bar
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import vet.inpulse.core.models.model.BatteryInfoModel

/**
 * Battery icon followed by the charge percentage. The icon shows the charging symbol while the
 * device is charging, otherwise a bar level chosen from the charge.
 */
@Composable
fun BatteryInfoView(
    batteryInfo: BatteryInfoModel,
    modifier: Modifier = Modifier,
    contentColor: Color = LocalContentColor.current,
) {
    // Clamping keeps both the thresholds and the label within 0..100, so a reading of 130 shows
    // 100% and a reading of -5 shows 0%.
    val charge = batteryInfo.charge.coerceIn(0, 100)
    // Branches are tried from the top, so each threshold acts as a lower bound. A charge of 72
    // fails the 90 check and passes the 60 check, which gives Battery6Bar. A charge of 9 falls
    // through to Battery0Bar. Charging takes priority over any charge level.
    val icon = when {
        batteryInfo.isCharging -> Icons.Default.BatteryChargingFull
        charge >= 90 -> Icons.Default.BatteryFull
        charge >= 60 -> Icons.Default.Battery6Bar
        charge >= 35 -> Icons.Default.Battery4Bar
        charge >= 10 -> Icons.Default.Battery2Bar
        else -> Icons.Default.Battery0Bar
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the percentage text is the only part
        // accessibility services read.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = contentColor,
            modifier = Modifier.size(24.dp),
        )
        // Shows the clamped value, not the raw charge.
        Text(
            text = "$charge%",
            color = contentColor,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
