/*
 * Builds a localized one-line summary of an ECG filter pipeline for the PDF report service. resume
 * walks the pipeline's filters and uses appendFrequency to write each filter's label and frequency
 * in hertz.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.band_pass
import zalnenex.app.generated.resources.band_stop
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.high_pass
import zalnenex.app.generated.resources.low_pass
import zalnenex.app.generated.resources.notch
import zalnenex.app.generated.resources.width_text
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType

internal class EcgReportPdfServiceImpl(
) : EcgReportPdfService {


    /**
     * Suspends because the compose resources getString call suspends. Output is the filters label,
     * a colon, then one " label value Hz;" entry per filter. An empty filter list yields only the
     * label and colon.
     */
    private suspend fun FilterPipeline.resume() = buildString {
        append(getString(Res.string.filters_text))
        append(":")
        // A when expression must be exhaustive, so a new FilterPipeline subtype will need its own
        // branch here before this compiles.
        val filters = when (val pipeline = this@resume) {
            is FilterPipeline.V1 -> pipeline.filters
        }
        filters.forEach { filter ->
            append(" ")
            // Generic filters write nothing, but they still get the leading space and the trailing
            // ";".
            when (filter) {
                is FilterDefinition.Notch -> {
                    append(getString(Res.string.notch))
                    appendFrequency(filter.notchFrequency)
                    append(" - ")
                    append(getString(Res.string.width_text))
                    appendFrequency(filter.width)
                }

                is FilterDefinition.Butter -> when (filter.responseType) {
                    FilterResponseType.LOW_PASS -> {
                        append(getString(Res.string.low_pass))
                        appendFrequency(filter.cutoffFrequency)
                    }

                    FilterResponseType.HIGH_PASS -> {
                        append(getString(Res.string.high_pass))
                        // High-pass, band-pass and band-stop cutoffs are shown with precision 2.
                        // Low-pass and notch values use the default of 0.
                        appendFrequency(filter.cutoffFrequency, 2)
                    }

                    FilterResponseType.BAND_PASS -> {
                        append(getString(Res.string.band_pass))
                        appendFrequency(filter.cutoffFrequency, 2)
                    }

                    FilterResponseType.BAND_STOP -> {
                        append(getString(Res.string.band_stop))
                        appendFrequency(filter.cutoffFrequency, 2)
                    }
                }

                is FilterDefinition.Generic -> {}
            }

            append(";")
        }
    }

    /**
     * precision is passed straight to formatAsStringOrDashIfNull, and " Hz" is always appended
     * after the formatted value.
     */
    private fun StringBuilder.appendFrequency(value: Float, precision: Int = 0) {
        append(" ${value.formatAsStringOrDashIfNull(precision)} Hz")
    }
}
