/*
 * Holds two reusable composable lambdas in one object: one draws a red-tinted delete icon with a
 * description from string resources, and one renders MonitorDrugInfusionItemView with fixed sample
 * values.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.delete_icon_description
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.models.model.DrugDosageUnit
import vet.inpulse.core.models.model.InfusionTimeUnit

public object MonitorDrugInfusionItemViewSingletons {
  /**
   * The description is looked up through stringResource, so it is read only when the lambda runs
   * inside composition.
   */
  internal val lambda_21911233: @Composable () -> Unit = @Composable {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = stringResource(Res.string.delete_icon_description),
        tint = Color(0xFFE26464),
    )
  }

  internal val lambda_62093754: @Composable () -> Unit = @Composable {
    // Stop is enabled with a stop time ten minutes after the start, and the dosage callback does
    // nothing.
    MonitorDrugInfusionItemView(
        mlToAdministerPerHour = 10.0f,
        infusionStartTime = "10:00",
        stopInfusion = true,
        infusionStopTime = "10:10",
        infusionUnit = InfusionTimeUnit.MINUTES,
        dosageUnit = DrugDosageUnit.G_PER_KG,
        onCalculateIssueDosage = {
          // ignore
        },
    )
  }
}
