/*
 * Turns a utility frequency setting into display text during composition: the unknown setting
 * shows the localized automatic string, and known settings show their numeric value with an Hz
 * suffix.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.automatic
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.utils.UtilityFrequency

object FilterFrequencyLabel {
    @Composable
    operator fun invoke(frequency: UtilityFrequency): String {
        val name = when (frequency) {
            UtilityFrequency.UNKNOWN -> stringResource(Res.string.automatic)
            // Builds the label from the entry's value with no space before Hz; this when has no
            // else, so adding an enum entry requires a new branch here.
            UtilityFrequency._50Hz, UtilityFrequency._60Hz -> "${frequency.value}Hz"
        }
        return name
    }
}
