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
import vet.inpulse.core.models.model.FilterDefinition
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.FilterResponseType

class EcgReportPdfServiceImpl : EcgReportPdfService {

    // Builds the report text describing each filter of the pipeline.
    private suspend fun FilterPipeline.resume(): String {
        // With a low pass and a notch filter the result reads "<filters>: <low pass><freq>;
        // <notch><freq> - <width><freq>;", where each text comes from a string resource.
        return buildString {
            // getString loads the localized resource and is suspending, which is why this function
            // is suspend.
            append(getString(Res.string.filters_text))
            append(":")
            // Inside buildString, this is the StringBuilder, so the pipeline must be reached
            // through the receiver label.
            when (val pipeline = this@resume) {
                is FilterPipeline.V1 -> {
                    for (filter in pipeline.filters) {
                        // Every filter gets a leading space and a trailing semicolon, so a Generic
                        // filter, which adds no text, still leaves " ;" behind.
                        append(" ")
                        when (filter) {
                            is FilterDefinition.Butter -> {
                                // Each response type has its own branch here, so a new one needs
                                // its own text.
                                when (filter.responseType) {
                                    FilterResponseType.LOW_PASS -> {
                                        append(getString(Res.string.low_pass))
                                        appendFrequency(this, filter.cutoffFrequency, 0)
                                    }

                                    FilterResponseType.HIGH_PASS -> {
                                        append(getString(Res.string.high_pass))
                                        appendFrequency(this, filter.cutoffFrequency, 2)
                                    }

                                    FilterResponseType.BAND_PASS -> {
                                        append(getString(Res.string.band_pass))
                                        appendFrequency(this, filter.cutoffFrequency, 2)
                                    }

                                    FilterResponseType.BAND_STOP -> {
                                        append(getString(Res.string.band_stop))
                                        appendFrequency(this, filter.cutoffFrequency, 2)
                                    }
                                }
                            }

                            is FilterDefinition.Generic -> {}
                            is FilterDefinition.Notch -> {
                                append(getString(Res.string.notch))
                                appendFrequency(this, filter.notchFrequency, 0)
                                append(" - ")
                                append(getString(Res.string.width_text))
                                appendFrequency(this, filter.width, 0)
                            }
                        }
                        append(";")
                    }
                }
            }
        }
    }
}
