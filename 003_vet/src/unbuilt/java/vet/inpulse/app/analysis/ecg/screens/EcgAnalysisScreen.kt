/*
 * Turns each analysis view-model notification into user-facing text by looking up a Compose
 * Multiplatform string resource, filling in format arguments where the notification carries data.
 * One top-level when covers the notifications, and two nested whens cover the morphology-creation
 * and save-failure groups. Because getString loads resources, the lookup suspends, so callers must
 * run it from a coroutine. No when has an else branch, so every notification type must be named
 * here, and a new one needs its own branch before this compiles.
 */
package vet.inpulse.app.analysis.ecg.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_not_ready
import zalnenex.app.generated.resources.analysis_saved
import zalnenex.app.generated.resources.cannot_generate_pdf_pages_not_ready
import zalnenex.app.generated.resources.changes_were_discarded
import zalnenex.app.generated.resources.empty_laudist
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_detect_waves
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_generate_pdf_page
import zalnenex.app.generated.resources.failed_to_load_ecg_record
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_ecg_streams
import zalnenex.app.generated.resources.failed_to_save_image
import zalnenex.app.generated.resources.failed_to_save_locally
import zalnenex.app.generated.resources.failed_to_upload_to_the_cloud
import zalnenex.app.generated.resources.generated_pdf
import zalnenex.app.generated.resources.image_saved_successfully
import zalnenex.app.generated.resources.morphology_analysis_is_not_ready
import zalnenex.app.generated.resources.morphology_record_data_not_found
import zalnenex.app.generated.resources.morphology_segmentation_failed
import zalnenex.app.generated.resources.morphology_selection_is_over_two_waveforms
import zalnenex.app.generated.resources.screenshot_has_been_attached_to_report
import zalnenex.app.generated.resources.selection_is_overlapping_managers
import zalnenex.app.generated.resources.selection_is_overlapping_waveforms
import zalnenex.app.generated.resources.selection_is_too_long
import zalnenex.app.generated.resources.selection_is_too_small
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications

/**
 * Written as an extension, so a caller can write notification.getMessage(); success and failure
 * notifications share the same lookup and both yield plain strings.
 */
private suspend fun EcgAnalysisViewModelNotifications.getMessage(): String {
    return when (this) {
        EcgAnalysisViewModelNotifications.AnalysisSaved -> {
            getString(Res.string.analysis_saved)
        }

        EcgAnalysisViewModelNotifications.GeneratedPdf -> {
            getString(Res.string.generated_pdf)
        }

        // This is the top-level AnalysisIsNotReady; the morphology group has its own case of the
        // same name with a different message.
        EcgAnalysisViewModelNotifications.AnalysisIsNotReady -> {
            getString(Res.string.analysis_not_ready)
        }

        EcgAnalysisViewModelNotifications.FailedToBuildPdf -> {
            getString(Res.string.failed_to_build_pdf)
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis -> {
            // The inner when re-matches this within the morphology group, which smart-casts it so
            // the data-carrying cases can read their own fields.
            when (this) {
                EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.AnalysisIsNotReady -> {
                    getString(Res.string.morphology_analysis_is_not_ready)
                }

                is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.HasMissingWaves -> {
                    // Missing waves are joined with a bare comma and no space, so two entries
                    // printing as A and B become A,B; an empty list fills the placeholder with an
                    // empty string.
                    getString(
                        Res.string.failed_to_detect_waves,
                        missingWaves.joinToString(",")
                    )
                }

                is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SegmentationModelFailed -> {
                    // The error value goes in as the single format argument, so its string form
                    // appears in the message.
                    getString(Res.string.morphology_segmentation_failed, error)
                }

                is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SignalTooLong -> {
                    // The maximum is a Duration reduced to whole milliseconds, dropping any
                    // fraction, so a 2.5 second limit is shown as 2500.
                    getString(Res.string.selection_is_too_long, maximumMs.inWholeMilliseconds.toInt())
                }

                is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SignalTooShort -> {
                    // Same conversion as the maximum: a minimum of 150.9 ms is shown as 150.
                    getString(Res.string.selection_is_too_small, minimumMs.inWholeMilliseconds.toInt())
                }

                EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.RecordDataNotFound -> {
                    getString(Res.string.morphology_record_data_not_found)
                }

                EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SelectionIsOverTwoWaveforms -> {
                    getString(Res.string.morphology_selection_is_over_two_waveforms)
                }
            }
        }

        EcgAnalysisViewModelNotifications.FailedToGeneratePdf -> {
            getString(Res.string.failed_to_generate_pdf)
        }

        EcgAnalysisViewModelNotifications.FailedToLoadEcgRecord -> {
            getString(Res.string.failed_to_load_ecg_record)
        }

        EcgAnalysisViewModelNotifications.FailedToLoadEcgReport -> {
            getString(Res.string.failed_to_load_ecg_report)
        }

        EcgAnalysisViewModelNotifications.SelectionIsOverlappingManagers -> {
            getString(Res.string.selection_is_overlapping_managers)
        }

        EcgAnalysisViewModelNotifications.SelectionIsOverlappingWaveforms -> {
            getString(Res.string.selection_is_overlapping_waveforms)
        }

        EcgAnalysisViewModelNotifications.AttachScreenShot -> {
            getString(Res.string.screenshot_has_been_attached_to_report)
        }

        EcgAnalysisViewModelNotifications.ChangesWereDiscarded -> {
            getString(Res.string.changes_were_discarded)
        }

        EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage -> {
            getString(Res.string.failed_to_generate_pdf_page)
        }

        // The waveform-data failure uses the streams message, so the resource key and the
        // notification name differ.
        EcgAnalysisViewModelNotifications.FailedToLoadEcgWaveformsData -> {
            getString(Res.string.failed_to_load_ecg_streams)
        }

        // Saving a PDF page as an image has a failure text here and a success text in the next
        // branch.
        EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage -> {
            getString(Res.string.failed_to_save_image)
        }

        EcgAnalysisViewModelNotifications.PdfPageSavedAsImage -> {
            getString(Res.string.image_saved_successfully)
        }

        EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady -> {
            getString(Res.string.cannot_generate_pdf_pages_not_ready)
        }

        is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis -> {
            // Save failures form a second nested group with only data-free cases, so each one is
            // matched by equality rather than by a type test.
            when (this) {
                // A save failure from an empty laudist has its own message, separate from the
                // local-storage and cloud-upload failures below.
                EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.LaudistIsEmpty -> {
                    getString(Res.string.empty_laudist)
                }

                EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToPersistLocal -> {
                    getString(Res.string.failed_to_save_locally)
                }

                EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToUploadRemote -> {
                    getString(Res.string.failed_to_upload_to_the_cloud)
                }
            }
        }
    }
}
