package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.LeadsSelectorItemView
import vet.inpulse.app.shared.views.VisibleLeadsSelectorView
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.shared.models.PageOrientation

/**
 * Small accessors keep state reads and writes out of the composable bodies; each reads or writes
 * only the current value.
 */
private fun setScreenshotOrientation(
    screenshotOrientation: MutableState<PageOrientation>,
    it: PageOrientation
) {
    screenshotOrientation.value = it
}

private fun totalSamples(totalSamples: State<Int>) =
    totalSamples.value

private fun totalPixels(totalPixels: State<Float>) =
    totalPixels.value

private fun leftSize(leftSize: State<Size>) =
    leftSize.value

private fun previewSize(previewSize: State<Size>) =
    previewSize.value

private fun rightSize(rightSize: State<Size>) =
    rightSize.value

private fun buttonSize(buttonSize: MutableState<IntSize>) =
    buttonSize.value

private fun setButtonSize(
    buttonSize: MutableState<IntSize>,
    it: IntSize
) {
    buttonSize.value = it
}

private fun buttonOffset(buttonOffset: State<IntOffset>) =
    buttonOffset.value

// Switches to compact mode when the menu is narrower than 570 px.
private fun onCompactModeSizeChanged(
    compactMode: MutableState<Boolean>,
    it: LayoutCoordinates
) {
    // The threshold compares raw pixels from the layout, not dp, so the switch point in dp varies
    // with screen density.
    setCompactMode(compactMode, it.size.width < 570)
}

private fun onLeadsSelectorSizeChanged(
    heightPx: MutableState<Int>,
    it: IntSize
) {
    setLeadsSelectorHeightPx(heightPx, it.height)
}

@Composable
private fun AnimatedVisibilityScope.leadsSelectorContent(
    ecgDataType: EcgDataType?,
    selectedLeads: Set<String>,
    onSelectedLeadsChanged: (Set<String>) -> Unit,
    leadsSelectorHeightPx: MutableState<Int>,
) {
    // Requires ecgDataType to be non-null when this content is shown; a null value throws at the
    // `!!` below.
    VisibleLeadsSelectorView(
        modifier = Modifier
            .padding(horizontal = 8.dp)
            .onSizeChanged { onLeadsSelectorSizeChanged(leadsSelectorHeightPx, it) },
        ecgDataType = ecgDataType!!,
        selectedLeads = selectedLeads,
        screenSize = 750.dp,
        selectedLeadsChange = onSelectedLeadsChanged,
    )
}

// Matches the toggle's height to the measured leads selector once it is known.
@Composable
private fun rPeaksToggleContent(
    density: Density,
    showRPeaks: Boolean,
    onShowRPeaksToggle: () -> Unit,
    heightPx: MutableState<Int>,
) {
    LeadsSelectorItemView(
        modifier = Modifier
            .width(36.dp)
            .then(if (leadsSelectorHeightPx(heightPx) > 0) Modifier.height(with(density) { leadsSelectorHeightPx(heightPx).toDp() }) else Modifier),
        selected = showRPeaks,
        label = "R",
        onClick = onShowRPeaksToggle,
    )
}
