/*
 * Holds one stored composable lambda that draws MonitorDrugInfusionsListView with fixed inputs:
 * horizontal padding of 16 dp, two hand-built infusion elements, fixed drug name and time text,
 * and empty stop and edit handlers. The object keeps no other state, and the lambda can be invoked
 * in any composition without setup.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.InfusionTimeUnit

// Sample content showing the infusion list with one continuous and one single infusion.
@OptIn(ExperimentalUuidApi::class)
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object `ComposableSingletons$MonitorDrugInfusionsListViewKt` {
    /**
     * The lambda object is created once, with the enclosing object, but its body runs on every
     * invocation, so Uuid.random() gives both elements new ids each time. The two elements share
     * timeOffset 1, dosage 10 and endOffset 10 minutes, so only continuous and dosageUnit differ
     * between them.
     */
    val `lambda$-1239481452`: @Composable () -> Unit =
        {
            MonitorDrugInfusionsListView(
                modifier = Modifier.padding(horizontal = 16.dp),
                infusions =
                    listOf(
                        DrugInfusionElement(
                            timeOffset = 1,
                            dosage = 10f,
                            dosageId = 0L,
                            continuous = true,
                            endOffset = 10,
                            endOffsetUnit = InfusionTimeUnit.MINUTES,
                            id = Uuid.random(),
                            dosageUnit = DrugDosageUnit.G_PER_KG,
                        ),
                        DrugInfusionElement(
                            timeOffset = 1,
                            dosage = 10f,
                            dosageId = 0L,
                            continuous = false,
                            endOffset = 10,
                            endOffsetUnit = InfusionTimeUnit.MINUTES,
                            id = Uuid.random(),
                            dosageUnit = DrugDosageUnit.MG_PER_KG,
                        ),
                    ),
                drugName = { "Fentanyl" },
                getTimeString = { "10:00" },
                onStop = { },
                onEdit = { },
            )
        }
}
