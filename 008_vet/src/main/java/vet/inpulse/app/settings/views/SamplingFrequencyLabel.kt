/*
 * Maps a DeviceInterfaceSamplingFrequency to its label by returning the frequency's displayText
 * property unchanged.
 */
package vet.inpulse.app.settings.views

import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency

internal object SamplingFrequencyLabel {

    @Composable
    operator fun invoke(samplingFrequency: DeviceInterfaceSamplingFrequency): String {
        return samplingFrequency.displayText
    }
}
