/*
 * Holds a composable lambda that shows AnestheticRecordPostView with its text kept in remembered
 * state. The view is padded 16dp on each side and fills the width.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

val anestheticRecordPostViewContent: @Composable () -> Unit = @Composable {
    // The text starts empty, and remember keeps it across recompositions. Each value sent back
    // through the callback below is stored here, which recomposes the view with it.
    var input by remember { mutableStateOf("") }
    // The third argument is passed as null, and the last one is an empty lambda, so that action
    // does nothing.
    AnestheticRecordPostView(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
        input,
        null,
        { input = it },
        { }
    )
}
