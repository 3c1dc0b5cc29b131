/*
 * Shows seven acquisition values as text lines in a column. AcquisitionDebugView turns each value
 * into text with its unit, and DebugLine prints it with its label, or a dash when there is no
 * value.
 */
package vet.inpulse.app.acquisition.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData

/**
 * Overlay listing the raw acquisition debug values, one per line. The caller positions and
 * decorates it through [modifier]; an unknown (null) value is shown as "-" rather than 0.
 */
@Composable
fun AcquisitionDebugView(
    modifier: Modifier = Modifier,
    debugData: AcquisitionDebugData,
) {
    // The 8 dp padding comes after the caller's modifier, so it falls inside any background or
    // border the caller sets.
    Column(
        modifier = modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rates are printed as received with their unit appended. A null value skips the unit too,
        // so the line reads "Upload rate: -".
        DebugLine("Upload rate", debugData.uploadRate?.let { "$it B/s" })
        DebugLine("Download rate", debugData.downloadRate?.let { "$it B/s" })
        DebugLine("Sampling rate", debugData.samplingRate?.let { "$it Hz" })
        // Lost-sample counts are printed bare, without a unit.
        DebugLine("Lost ECG samples", debugData.lostEcgSamples?.toString())
        DebugLine("Lost PPG samples", debugData.lostPpgSamples?.toString())
        DebugLine("Lost NIBP samples", debugData.lostNibpSamples?.toString())
        DebugLine("Lost capno samples", debugData.lostCapnoSamples?.toString())
    }
}

@Composable
private fun DebugLine(label: String, value: String?) {
    // Prints one labelSmall line of the form "label: value".
    Text(
        text = "$label: ${value ?: "-"}",
        style = MaterialTheme.typography.labelSmall,
    )
}
