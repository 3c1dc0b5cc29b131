/*
 * Holds one cached composable lambda that draws MonitorDrugInfusionsListView with two sample
 * infusions and fixed stub callbacks, so the same lambda instance can be reused instead of
 * rebuilt.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.InfusionTimeUnit

/**
 * Exposes the lambda as an internal field of a singleton object, so every reader shares one
 * instance.
 */
object `ComposableSingletons$MonitorDrugInfusionsListViewKt` {
    /**
     * The cast narrows the value returned by composableLambdaInstance to a plain two-argument
     * function of Composer and Int, which the compiler cannot check.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$_1239481452`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1239481452, false,
        @Composable {
            // The two entries differ only in the continuous flag and dosage unit, so both cases
            // render side by side; Uuid.random gives fresh ids on each run of the lambda.
            MonitorDrugInfusionsListView(
                modifier = Modifier.padding(horizontal = 16.dp),
                infusions = listOf(
                    DrugInfusionElement(
                        id = Uuid.random(),
                        started = 0,
                        drugId = 1,
                        value = 10f,
                        continuous = true,
                        measuredInterval = 10,
                        measuredIntervalUnit = InfusionTimeUnit.MINUTES,
                        measurementUnit = DrugDosageUnit.G_PER_KG
                    ),
                    DrugInfusionElement(
                        id = Uuid.random(),
                        started = 0,
                        drugId = 1,
                        value = 10f,
                        continuous = false,
                        measuredInterval = 10,
                        measuredIntervalUnit = InfusionTimeUnit.MINUTES,
                        measurementUnit = DrugDosageUnit.MG_PER_KG
                    )
                ),
                getDrugName = { "Fentanyl" },
                getStartedFormatted = { "10:00" },
                onEdit = {},
                onRemove = {}
            )
        }) as Function2<Composer, Int, Unit>
}
