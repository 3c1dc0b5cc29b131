package vet.inpulse.app.registration.viewModels.records.nibp

import kotlin.uuid.Uuid

import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.RecordItem

/**
 * Handles changes to the record or its NIBP results. Encapsulates the logic
 * for updating [NibpAllCharts] when new data becomes available.
 *
 * @property viewModel The view model providing logger and chart state.
 * @property id The record UUID, used for logging.
 */
internal class NibpRecordChangeHandler(
    private val viewModel: NibpRecordProfileViewModel,
    private val id: Uuid
) {
    /**
     * Processes a change in record or results.
     *
     * @param rec The current record, or null.
     * @param list The current list of NIBP results.
     * @param hasData Whether there is currently data to display.
     */
    suspend operator fun invoke(
        rec: RecordItem?,
        list: List<NibpResultElement>,
        hasData: Boolean
    ) {
        // Logs every change, including ones that leave the charts untouched.
        viewModel.logger.d {
            "Observed record or NIBP results change for record $id. " +
                "results=${list.size}, hasData=$hasData"
        }
        // Charts update only when a record exists and hasData is true; otherwise nothing changes,
        // even if the list holds results.
        rec?.takeIf { hasData }
            ?.let { viewModel.allCharts.updateNibpMeasurements(list) }
    }
}
