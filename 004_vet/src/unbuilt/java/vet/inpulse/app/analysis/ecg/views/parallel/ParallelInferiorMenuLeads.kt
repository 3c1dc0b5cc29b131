/*
 * Shows a lead selector for the given ECG data type inside an animated-visibility scope and passes
 * every selection change back through the stored callback, without keeping any state of its own.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.VisibleLeadsSelectorView
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType

internal class ParallelInferiorMenuLeads(
    private val ecgDataType: EcgDataType?,
    private val selectedLeads: Set<EcgLead>,
    private val onSelectedLeadsChanged: (Set<EcgLead>) -> Unit
) : @Composable AnimatedVisibilityScope.() -> Unit {

    @Composable
    override fun AnimatedVisibilityScope.invoke() {
        // ecgDataType must be non-null once this composes, because the !! throws otherwise; the
        // selector width is fixed at 750 dp.
        VisibleLeadsSelectorView(
            modifier = Modifier.padding(horizontal = 8.dp),
            dataType = ecgDataType!!,
            selectedLeads = selectedLeads,
            containerWidth = 750.dp,
            onSelectedLeadsChanged = onSelectedLeadsChanged
        )
    }
}
