/*
 * Renders a back-arrow icon button that pops the current screen off the Voyager navigator held by
 * this instance.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

internal class FinishedReportDetailBackButton(
    private val navigator: Navigator
) {

    @Composable
    @Suppress("FunctionName")
    operator fun invoke() {
        // Keyed on the navigator, so recompositions reuse the same click lambda and a new one is
        // built only when a different navigator is supplied; this keeps onClick stable for
        // IconButton.
        val back = remember<() -> Unit>(navigator) {
            // on back pressed
            {
                navigator.pop()
            }
        }

        IconButton(
            onClick = back,
            content = {
                // back icon
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null
                )
            }
        )

    }

}
