/*
 * Renders the charts tab of one anesthetic record within a Voyager screen, keeping a screen-scoped
 * profile view model for the record id and drawing the charts view full width with padding.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import kotlin.uuid.Uuid

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordChartsView

@Composable
fun Screen.AnestheticRecordChartsTab(recordId: Uuid) {
  // rememberScreenModel runs this factory only on first use and returns the stored model on later
  // recompositions of the same screen.
  val viewModel = rememberScreenModel {
    AnestheticRecordProfileViewModel(recordId)
  }

  // Full width first, then 16 dp side and 8 dp vertical insets.
  val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
  AnestheticRecordChartsView(modifier)
}
