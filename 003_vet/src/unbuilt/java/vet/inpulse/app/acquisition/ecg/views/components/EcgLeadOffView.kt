/*
 * Draws a grid of colored cells, one per ECG electrode channel, to show which leads are off for a
 * given acquisition type. defaultLeadOffRowsConfigurator turns the data type into rows of cell
 * configs built by cellConfig, which fixes each channel's colors. EcgLeadOffView lays those rows
 * out as a Column of Rows. EcgLeadOffCellView then colors each cell by asking the shared
 * EcgLeadOff value whether that cell's channel is off.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * The outer list holds the rows and each inner list holds one row's cells, left to right. Because
 * this when is an expression with no else branch, it must cover every EcgDataType value, so a new
 * type needs its own layout here.
 */
val defaultLeadOffRowsConfigurator: (EcgDataType) -> List<List<EcgLeadOffCellConfig>> = { ecgDataType ->
    when (ecgDataType) {
        // This is a 3x3 grid with the limb electrode in column one, V1 to V3 in column two and V4
        // to V6 in column three, so the first row reads RA, V1, V4.
        EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> listOf(
            listOf(
                cellConfig(EcgChannel.RA),
                cellConfig(EcgChannel.V1),
                cellConfig(EcgChannel.V4)
            ),
            listOf(
                cellConfig(EcgChannel.LA),
                cellConfig(EcgChannel.V2),
                cellConfig(EcgChannel.V5)
            ),
            listOf(
                cellConfig(EcgChannel.LL),
                cellConfig(EcgChannel.V3),
                cellConfig(EcgChannel.V6)
            )
        )
        // This is a 2x2 grid whose first row is RA, LL and whose second row is LA, V1.
        EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> listOf(
            listOf(
                cellConfig(EcgChannel.RA),
                cellConfig(EcgChannel.LL)
            ),
            listOf(
                cellConfig(EcgChannel.LA),
                cellConfig(EcgChannel.V1)
            )
        )
        // This is a single column, one limb electrode per row.
        EcgDataType.BIPOLARS_WITH_PAD -> listOf(
            listOf(cellConfig(EcgChannel.RA)),
            listOf(cellConfig(EcgChannel.LA)),
            listOf(cellConfig(EcgChannel.LL))
        )
        EcgDataType.XYZ -> listOf(
            listOf(cellConfig(EcgChannel.X)),
            listOf(cellConfig(EcgChannel.Y)),
            listOf(cellConfig(EcgChannel.Z))
        )
    }
}

@Composable
fun EcgLeadOffView(
    modifier: Modifier = Modifier,
    ecgDataType: EcgDataType,
    leadOff: EcgLeadOff,
) {
    // The rows are rebuilt from the data type on every recomposition of this view.
    val leadOffCellRows = defaultLeadOffRowsConfigurator(ecgDataType)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        leadOffCellRows.forEach { rows ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                rows.forEach { cellConfig ->
                    EcgLeadOffCellView(
                        modifier = Modifier.size(32.dp),
                        cellConfig = cellConfig,
                        leadOff = leadOff,
                    )
                }
            }
        }
    }
}

@Composable
fun EcgLeadOffCellView(
    modifier: Modifier,
    cellConfig: EcgLeadOffCellConfig,
    leadOff: EcgLeadOff,
) {
    val channelOff = leadOff.isChannelOff(cellConfig.channel)
    // invisibleWhenInactive is checked before channelOff, so when it is set the label is
    // transparent whether the channel is on or off.
    val labelColor = when {
        cellConfig.invisibleWhenInactive -> Color.Transparent
        channelOff -> cellConfig.labelInactiveColor
        else -> cellConfig.labelActiveColor
    }
    val backgroundColor = when {
        cellConfig.invisibleWhenInactive -> Color.Transparent
        channelOff -> cellConfig.backgroundInactiveColor
        else -> cellConfig.backgroundActiveColor
    }

    // The background comes before the padding in the chain, so the color fills the whole cell and
    // only the text is inset.
    Box(
        modifier = modifier
            .background(backgroundColor)
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = cellConfig.channel.name,
            color = labelColor
        )
    }
}

fun cellConfig(channel: EcgChannel): EcgLeadOffCellConfig {
    // This when is exhaustive over EcgChannel, so any new channel needs a color. RA, V1 and X
    // share one background, as do LA, V2 and Y, and LL, V3 and Z.
    val bgColor = when (channel) {
        EcgChannel.RA -> Color(0xFFFF0000)
        EcgChannel.LA -> Color(0xFFFFC107)
        EcgChannel.LL -> Color(0xFF00AD00)
        EcgChannel.V1 -> Color(0xFFFF0000)
        EcgChannel.V2 -> Color(0xFFFFC107)
        EcgChannel.V3 -> Color(0xFF00AD00)
        EcgChannel.V4 -> Color(0xFF923900)
        EcgChannel.V5 -> Color.Black
        EcgChannel.V6 -> Color(0xFF673AB7)
        EcgChannel.X -> Color(0xFFFF0000)
        EcgChannel.Y -> Color(0xFFFFC107)
        EcgChannel.Z -> Color(0xFF00AD00)
    }

    // Only V4, V5 and V6 get white labels, and every other channel gets black.
    val labelColor = when (channel) {
        EcgChannel.V4, EcgChannel.V5, EcgChannel.V6 -> Color.White
        else -> Color.Black
    }

    // The arguments are positional, so their order must match the EcgLeadOffCellConfig
    // constructor.
    return EcgLeadOffCellConfig(channel, bgColor, labelColor)
}

@Preview
@Composable
fun EcgLeadOffViewPreview() {
    // This preview shows the largest 3x3 layout with every lead reported as on.
    EcgLeadOffView(
        modifier = Modifier.padding(16.dp),
        ecgDataType = EcgDataType.BIPOLARS_WITH_6_PRECORDIALS,
        leadOff = EcgLeadOff.ALL_ON
    )
}

@Preview
@Composable
fun HolterLeadOffViewPreview() {
    EcgLeadOffView(
        modifier = Modifier.padding(16.dp),
        ecgDataType = EcgDataType.XYZ,
        leadOff = EcgLeadOff.ALL_ON
    )
}
