/*
 * Shows the charts tab of an anesthetic record inside a Voyager screen by obtaining a
 * screen-scoped profile model for the given record id and drawing the charts view at full width.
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
public fun Screen.AnestheticRecordChartsTab(recordId: Uuid) {
  // rememberScreenModel keeps the model in the enclosing Screen, so this factory runs only on the
  // first composition and later recompositions reuse that instance.
  val profileViewModel = rememberScreenModel {
    AnestheticRecordProfileViewModel(recordId)
  }

  AnestheticRecordChartsView(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 8.dp),
  )
}
