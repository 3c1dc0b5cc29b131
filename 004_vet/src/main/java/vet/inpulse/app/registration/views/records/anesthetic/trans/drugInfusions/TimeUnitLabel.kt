/*
 * Turns each infusion time unit into its display text by reading the unit's unitString.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.runtime.Composable
import vet.inpulse.core.models.model.InfusionTimeUnit

internal val TimeUnitLabel: @Composable (InfusionTimeUnit) -> String = { it.unitString }
