/*
 * Draws a grid of ECG electrode status cells, one per channel, each colored by whether the
 * EcgLeadOff state reports that channel as off. A configurator function maps the EcgDataType to
 * rows of cell configs. EcgLeadOffView calls it and lays out each inner list as a Row inside a
 * Column, handing every cell to EcgLeadOffCellView. Of the two configurators, one stacks channels
 * into several rows and the other puts them all in a single row. In showOnlyDisconnected mode,
 * connected channels are left out and disconnected ones pulse between the theme background and
 * their inactive color.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.acquisition.monitor.views.components.createAnimatedColor
import vet.inpulse.app.shared.utils.stateOf
import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * Each inner list becomes one row. The six-precordial type gives a 3x3 grid with a limb electrode
 * leading each row, while the pad and XYZ types give a single column of three. Because the when is
 * the lambda's result, a new EcgDataType value needs a branch here and in
 * monitorLeadOffRowsConfigurator.
 */
val defaultLeadOffRowsConfigurator: (EcgDataType) -> List<List<EcgLeadOffCellConfig>> = { ecgDataType: EcgDataType ->
    when (ecgDataType) {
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

/**
 * Uses the same channels as the default configurator, but in one row. The order differs: for one
 * precordial it is RA, LA, LL, V1 rather than the default's RA/LL over LA/V1.
 */
val monitorLeadOffRowsConfigurator: (EcgDataType) -> List<List<EcgLeadOffCellConfig>> = { ecgDataType: EcgDataType ->
    when (ecgDataType) {
        EcgDataType.BIPOLARS_WITH_6_PRECORDIALS -> listOf(
            listOf(
                cellConfig(EcgChannel.RA),
                cellConfig(EcgChannel.V1),
                cellConfig(EcgChannel.V4),
                cellConfig(EcgChannel.LA),
                cellConfig(EcgChannel.V2),
                cellConfig(EcgChannel.V5),
                cellConfig(EcgChannel.LL),
                cellConfig(EcgChannel.V3),
                cellConfig(EcgChannel.V6)
            )
        )

        EcgDataType.BIPOLARS_WITH_1_PRECORDIAL -> listOf(
            listOf(
                cellConfig(EcgChannel.RA),
                cellConfig(EcgChannel.LA),
                cellConfig(EcgChannel.LL),
                cellConfig(EcgChannel.V1)
            )
        )

        EcgDataType.BIPOLARS_WITH_PAD -> listOf(
            listOf(
                cellConfig(EcgChannel.RA),
                cellConfig(EcgChannel.LA),
                cellConfig(EcgChannel.LL)
            )
        )

        EcgDataType.XYZ -> listOf(
            listOf(
                cellConfig(EcgChannel.X),
                cellConfig(EcgChannel.Y),
                cellConfig(EcgChannel.Z)
            )
        )
    }
}

/**
 * The provider is called on every recomposition and its lists are rendered as they are. Each cell
 * is cellSize square, so a 3x3 layout at the 32dp default is 96dp by 96dp, plus the modifier's
 * padding.
 */
@Composable
fun EcgLeadOffView(
    modifier: Modifier = Modifier,
    state: EcgLeadOff,
    ecgDataType: EcgDataType,
    leadOffCellConfigProvider: (EcgDataType) -> List<List<EcgLeadOffCellConfig>> = defaultLeadOffRowsConfigurator,
    showOnlyDisconnected: Boolean = false,
    cellSize: Dp = 32.dp,
    contentPadding: Dp = 4.dp
) {

    val leadOffCellRows = leadOffCellConfigProvider(ecgDataType)

    Column(modifier = modifier) {
        leadOffCellRows.forEach { rows ->
            Row {
                rows.forEach {
                    EcgLeadOffCellView(
                        cellConfig = it,
                        leadOffState = state,
                        showOnlyDisconnected = showOnlyDisconnected,
                        size = cellSize,
                        contentPadding = contentPadding
                    )
                }
            }
        }
    }
}

@Composable
fun EcgLeadOffCellView(
    cellConfig: EcgLeadOffCellConfig,
    leadOffState: EcgLeadOff,
    showOnlyDisconnected: Boolean,
    size: Dp,
    contentPadding: Dp
) {
    // This flag alone picks the static color and decides whether the cell is drawn in
    // showOnlyDisconnected mode.
    val isOff = leadOffState.isChannelOff(cellConfig.channel)

    // The transition is created on every composition, even when the flag is false and it goes
    // unused. This keeps the remembered state in the same order whatever showOnlyDisconnected is.
    val rememberedInfiniteTransition = rememberInfiniteTransition()
    // In showOnlyDisconnected mode the color animates whatever isOff is, because connected cells
    // are not drawn in that mode. Otherwise a fixed state holds the inactive or active color.
    val backgroundColor =
        if (showOnlyDisconnected) rememberedInfiniteTransition.createAnimatedColor(MaterialTheme.colorScheme.background, cellConfig.backgroundInactiveColor)
        else if (isOff) stateOf(cellConfig.backgroundInactiveColor)
        else stateOf(cellConfig.backgroundActiveColor)
    // The label color follows the same three-way choice as the background, using the config's
    // label colors.
    val labelColor =
        if (showOnlyDisconnected) rememberedInfiniteTransition.createAnimatedColor(MaterialTheme.colorScheme.background, cellConfig.labelInactiveColor)
        else if (isOff) stateOf(cellConfig.labelInactiveColor)
        else stateOf(cellConfig.labelActiveColor)

    // Connected leads are hidden when only disconnected ones are shown
    if (!(showOnlyDisconnected && !isOff)) {
        // The Box is fixed at size in both dimensions. A long channel name has to fit through the
        // text auto-sizing, not by growing the cell.
        Box(
            modifier = Modifier
                .size(size)
                .background(backgroundColor.value),
            contentAlignment = Alignment.Center
        ) {
            // Color is given as a ColorProducer that reads labelColor.value when it is invoked,
            // not as a fixed color. The producer is remembered per state object, so a new one is
            // built only when labelColor changes. Step-based auto-sizing shrinks the single line
            // down to at least 8sp to fit inside the padded cell.
            BasicText(
                text = cellConfig.channel.name,
                modifier = Modifier
                    .padding(contentPadding),
                color = remember(labelColor) { ColorProducer { labelColor.value } },
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 8.sp
                ),
                maxLines = 1
            )
        }
    }
}

/**
 * Electrodes in matching positions across groups share a background value: RA, V1 and X share one,
 * LA, V2 and Y share another, and LL, V3 and Z share a third.
 */
fun cellConfig(channel: EcgChannel): EcgLeadOffCellConfig {

    val bgColor =
        when (channel) {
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

    // V4, V5 and V6 get white labels; V5's background is Color.Black. Every other channel gets a
    // black label.
    val labelColor = if (channel == EcgChannel.V4 || channel == EcgChannel.V5 || channel == EcgChannel.V6) Color.White else Color.Black

    return EcgLeadOffCellConfig(channel, bgColor, labelColor)
}

@Preview
@Composable
fun EcgLeadOffViewPreview() {
    EcgLeadOffView(
        modifier = Modifier.padding(16.dp),
        state = EcgLeadOff.ALL_ON,
        ecgDataType = EcgDataType.BIPOLARS_WITH_6_PRECORDIALS
    )
}

/**
 * With only V1 off and showOnlyDisconnected set, RA, LA and LL are hidden, leaving a single
 * pulsing V1 cell in the one-row monitor layout.
 */
@Preview
@Composable
fun MonitorEcgLeadOffViewPreview() {
    EcgLeadOffView(
        modifier = Modifier.padding(16.dp),
        state = EcgLeadOff(EcgChannel.V1),
        ecgDataType = EcgDataType.BIPOLARS_WITH_1_PRECORDIAL,
        leadOffCellConfigProvider = monitorLeadOffRowsConfigurator,
        showOnlyDisconnected = true
    )
}

/**
 * The XYZ type with every channel on draws one column of three cells in their active colors.
 */
@Preview
@Composable
fun HolterLeadOffViewPreview() {
    EcgLeadOffView(
        modifier = Modifier.padding(16.dp),
        state = EcgLeadOff.ALL_ON,
        ecgDataType = EcgDataType.XYZ
    )
}
