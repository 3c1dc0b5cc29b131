/*
 * Renders an ok button that dismisses the change-access-not-available dialog by setting its shared
 * flag to false.
 */
package vet.inpulse.app.root.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NotAvailableButtonContent(
  private val showChangeAccessNotAvailableDialog: MutableState<Boolean>,
) {
  @Composable
  public operator fun invoke() {
    Button(
      onClick = remember(showChangeAccessNotAvailableDialog) {
        {
          showChangeAccessNotAvailableDialog.value = false
        }
      },
      content = { Text(text = "ok") }
    )
  }
}
