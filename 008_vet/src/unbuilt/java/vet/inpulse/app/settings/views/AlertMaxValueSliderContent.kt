package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.views.SingleSliderView
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import kotlin.math.roundToInt

/**
 * Content slot for the max value slider of an alert configuration card.
 *
 * @param config The current alert configuration.
 * @param type The alert type being edited.
 * @param onAlertStateChanged Callback with the updated configuration.
 */
internal class AlertMaxValueSliderContent(
    private val config: AcquisitionAlertConfiguration,
    private val type: AcquisitionConfigurationAlertType,
    private val onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit
): @Composable ColumnScope.() -> Unit {

    /**
     * The receiver is passed as an explicit parameter, which is how a class implements an
     * extension function type, so an instance can be used wherever a ColumnScope content lambda is
     * expected.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only the maximum is edited here. Each change is rounded to a whole number before it is
        // stored, so 12.6 is saved as 13.0, and the label shows the same rounded value with an "s"
        // suffix.
        SingleSliderView(
            value = config.maxValue,
            range = type.minValueLimit..type.maxValueLimit,
            enabled = config.active,
            onValueChanged = { onAlertStateChanged(type, config.copy(maxValue = it.roundToInt().toFloat())) },
            valueToString = { "${it.roundToInt()}s" }
        )
    }
}
