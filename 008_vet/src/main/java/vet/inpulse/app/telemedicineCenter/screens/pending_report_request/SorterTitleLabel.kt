/*
 * Turns a sorter into its display label by resolving the sorter's title string resource, so it
 * must run inside composition.
 */
package vet.inpulse.app.telemedicineCenter.screens.pending_report_request

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.telemedicine.data.TelemedicineSorter

private object SorterTitleLabel : @Composable (TelemedicineSorter) -> String {
    @Composable
    override fun invoke(sorter: TelemedicineSorter): String {
        return stringResource(sorter.title)
    }
}
