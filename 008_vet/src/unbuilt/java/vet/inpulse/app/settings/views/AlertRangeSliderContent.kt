package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import vet.inpulse.app.shared.views.RangeSliderView
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType

/**
 * Content slot for the range slider of an alert configuration card.
 *
 * @param config The current alert configuration.
 * @param type The alert type being edited.
 * @param onAlertStateChanged Callback with the updated configuration.
 */
internal class AlertRangeSliderContent(
    private val config: AcquisitionAlertConfiguration,
    private val type: AcquisitionConfigurationAlertType,
    private val onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit
): @Composable ColumnScope.() -> Unit {

    /**
     * An instance can be passed as a ColumnScope content slot. Both ends of the configured range
     * are edited together here, unlike the single maximum slider.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Both ends of the range are stored exactly as the slider reports them, with no rounding.
        // The bounds come from the alert type's limits rather than from the config, so every
        // config of one type shares the same bounds.
        RangeSliderView(
            value = config.minValue..config.maxValue,
            range = type.minValueLimit..type.maxValueLimit,
            enabled = config.active,
            onRangeChanged = { start, end ->
                onAlertStateChanged(
                    type,
                    config.copy(
                        minValue = start,
                        maxValue = end
                    )
                )
            }
        )
    }
}
