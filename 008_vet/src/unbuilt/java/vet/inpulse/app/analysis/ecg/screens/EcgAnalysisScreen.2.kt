/*
 * Maps every ECG analysis view-model notification to a localized message for the user. A single
 * private suspend extension does the work. A `when` over the notification's type picks a string
 * resource. For the cases that carry data, it formats that data into the string through Compose
 * Multiplatform's suspend getString. The `when` is the function's value and has no else branch, so
 * the compiler rejects it unless every notification subtype is handled; adding a notification type
 * means adding a branch here.
 */
package vet.inpulse.app.analysis.ecg.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_saved
import zalnenex.app.generated.resources.analysis_not_ready
import zalnenex.app.generated.resources.changes_were_discarded
import zalnenex.app.generated.resources.cannot_generate_pdf_pages_not_ready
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
 * As a private top-level declaration, this extension is visible only inside this file. It suspends
 * because getString loads the resource for the current locale outside of any composition.
 */
private suspend fun EcgAnalysisViewModelNotifications.getMessage(): String {
    return when (this) {
        is EcgAnalysisViewModelNotifications.FailedToLoadEcgRecord -> {
            getString(Res.string.failed_to_load_ecg_record)
        }

        is EcgAnalysisViewModelNotifications.FailedToLoadEcgReport -> {
            getString(Res.string.failed_to_load_ecg_report)
        }

        is EcgAnalysisViewModelNotifications.FailedToLoadEcgWaveformsData -> {
            getString(Res.string.failed_to_load_ecg_streams)
        }

        is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis -> {
            // The save failures form their own nested hierarchy, so a second exhaustive when
            // splits them into the empty laudist, local persistence and cloud upload messages; a
            // new save-failure subtype must be added here too.
            when (this) {
                is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.LaudistIsEmpty -> {
                    getString(Res.string.empty_laudist)
                }

                is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToPersistLocal -> {
                    getString(Res.string.failed_to_save_locally)
                }

                is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToUploadRemote -> {
                    getString(Res.string.failed_to_upload_to_the_cloud)
                }
            }
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.AnalysisIsNotReady -> {
            getString(Res.string.morphology_analysis_is_not_ready)
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.RecordDataNotFound -> {
            getString(Res.string.morphology_record_data_not_found)
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SegmentationModelFailed -> {
            // The error value is passed as a format argument, so it appears in the message only
            // where the resource string has a placeholder for it.
            getString(Res.string.morphology_segmentation_failed, error)
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SelectionIsOverTwoWaveforms -> {
            getString(Res.string.morphology_selection_is_over_two_waveforms)
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SignalTooLong -> {
            // The Duration limit is truncated to whole milliseconds before formatting, so a limit
            // of 2.5 seconds shows as 2500 and any fraction of a millisecond is dropped.
            getString(Res.string.selection_is_too_long, maximumMs.inWholeMilliseconds.toInt())
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SignalTooShort -> {
            // This uses the same conversion as the upper limit, so a minimum of 200.7 ms is shown
            // as 200.
            getString(Res.string.selection_is_too_small, minimumMs.inWholeMilliseconds.toInt())
        }

        is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.HasMissingWaves -> {
            // The missing waves are joined with a bare comma and no space, so two entries A and B
            // appear as A,B inside the message.
            getString(Res.string.failed_to_detect_waves, missingWaves.joinToString(","))
        }

        is EcgAnalysisViewModelNotifications.SelectionIsOverlappingWaveforms -> {
            getString(Res.string.selection_is_overlapping_waveforms)
        }

        is EcgAnalysisViewModelNotifications.SelectionIsOverlappingManagers -> {
            getString(Res.string.selection_is_overlapping_managers)
        }

        is EcgAnalysisViewModelNotifications.AnalysisSaved -> {
            // Success notifications such as this one take the same path as failures, and the
            // caller receives only the text, with nothing to say whether it reports an error.
            getString(Res.string.analysis_saved)
        }

        is EcgAnalysisViewModelNotifications.FailedToGeneratePdf -> {
            getString(Res.string.failed_to_generate_pdf)
        }

        is EcgAnalysisViewModelNotifications.FailedToBuildPdf -> {
            getString(Res.string.failed_to_build_pdf)
        }

        is EcgAnalysisViewModelNotifications.GeneratedPdf -> {
            getString(Res.string.generated_pdf)
        }

        is EcgAnalysisViewModelNotifications.AnalysisIsNotReady -> {
            getString(Res.string.analysis_not_ready)
        }

        is EcgAnalysisViewModelNotifications.AttachScreenShot -> {
            getString(Res.string.screenshot_has_been_attached_to_report)
        }

        is EcgAnalysisViewModelNotifications.ChangesWereDiscarded -> {
            getString(Res.string.changes_were_discarded)
        }

        is EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage -> {
            getString(Res.string.failed_to_generate_pdf_page)
        }

        is EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage -> {
            getString(Res.string.failed_to_save_image)
        }

        is EcgAnalysisViewModelNotifications.PdfPageSavedAsImage -> {
            getString(Res.string.image_saved_successfully)
        }

        // This branch has no is check, so it matches by equality against a single object instance
        // rather than by type.
        EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady -> {
            getString(Res.string.cannot_generate_pdf_pages_not_ready)
        }
    }
}
