/*
 * Turns each view-model notification into a user-facing message by loading a string resource with
 * getString. Most notifications map one-to-one to a fixed string. FailedToCreateMorphologyAnalysis
 * and FailedToSaveAnalysis are families of subtypes, each handled by a nested when. Some of the
 * morphology cases format their own data into the string. Because getString suspends, the function
 * must be called from a coroutine.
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
import zalnenex.app.generated.resources.failed_to_export_hrv_data
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_generate_pdf_page
import zalnenex.app.generated.resources.failed_to_load_ecg_record
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_ecg_streams
import zalnenex.app.generated.resources.failed_to_open_exported_hrv_file
import zalnenex.app.generated.resources.failed_to_save_image
import zalnenex.app.generated.resources.failed_to_save_locally
import zalnenex.app.generated.resources.failed_to_upload_to_the_cloud
import zalnenex.app.generated.resources.generated_pdf
import zalnenex.app.generated.resources.hrv_data_exported
import zalnenex.app.generated.resources.image_saved_successfully
import zalnenex.app.generated.resources.morphology_analysis_generated_without_ai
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
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis

/**
 * The when is the expression body and has no else branch, so the compiler requires a branch for
 * every notification subtype. Adding a notification without mapping it here stops the build.
 */
private suspend fun EcgAnalysisViewModelNotifications.getMessage() = when (this) {
  EcgAnalysisViewModelNotifications.ChangesWereDiscarded -> getString(Res.string.changes_were_discarded)
  EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage -> getString(Res.string.failed_to_generate_pdf_page)
  // Resource keys do not always echo the notification name: saving a PDF page as an image reports
  // the generic failed_to_save_image text.
  EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage -> getString(Res.string.failed_to_save_image)
  EcgAnalysisViewModelNotifications.PdfPageSavedAsImage -> getString(Res.string.image_saved_successfully)
  EcgAnalysisViewModelNotifications.AnalysisSaved -> getString(Res.string.analysis_saved)
  EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady -> getString(Res.string.cannot_generate_pdf_pages_not_ready)
  EcgAnalysisViewModelNotifications.FailedToGeneratePdf -> getString(Res.string.failed_to_generate_pdf)
  EcgAnalysisViewModelNotifications.FailedToBuildPdf -> getString(Res.string.failed_to_build_pdf)
  EcgAnalysisViewModelNotifications.GeneratedPdf -> getString(Res.string.generated_pdf)
  // This top-level AnalysisIsNotReady is a different object from the nested
  // FailedToCreateMorphologyAnalysis.AnalysisIsNotReady below, which gets the morphology-specific
  // message instead.
  EcgAnalysisViewModelNotifications.AnalysisIsNotReady -> getString(Res.string.analysis_not_ready)
  EcgAnalysisViewModelNotifications.AttachScreenShot -> getString(Res.string.screenshot_has_been_attached_to_report)
  EcgAnalysisViewModelNotifications.FailedToExportHrvData -> getString(Res.string.failed_to_export_hrv_data)
  EcgAnalysisViewModelNotifications.FailedToOpenExportedHrvFile -> getString(Res.string.failed_to_open_exported_hrv_file)
  EcgAnalysisViewModelNotifications.HrvDataExported -> getString(Res.string.hrv_data_exported)
  EcgAnalysisViewModelNotifications.SelectionIsOverlappingManagers -> getString(Res.string.selection_is_overlapping_managers)
  EcgAnalysisViewModelNotifications.SelectionIsOverlappingWaveforms -> getString(Res.string.selection_is_overlapping_waveforms)
  EcgAnalysisViewModelNotifications.FailedToLoadEcgRecord -> getString(Res.string.failed_to_load_ecg_record)
  EcgAnalysisViewModelNotifications.FailedToLoadEcgReport -> getString(Res.string.failed_to_load_ecg_report)
  // Waveform data load failures are reported with the failed_to_load_ecg_streams text.
  EcgAnalysisViewModelNotifications.FailedToLoadEcgWaveformsData -> getString(Res.string.failed_to_load_ecg_streams)
  EcgAnalysisViewModelNotifications.MorphologyAnalysisGeneratedWithoutAi -> getString(Res.string.morphology_analysis_generated_without_ai)
  is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis -> when (this) {
    // The outer is-check smart-casts this, so this nested when is exhaustive over
    // FailedToCreateMorphologyAnalysis alone. Object cases are matched by equality and
    // data-carrying cases by type.
    FailedToCreateMorphologyAnalysis.AnalysisIsNotReady -> getString(Res.string.morphology_analysis_is_not_ready)
    FailedToCreateMorphologyAnalysis.RecordDataNotFound -> getString(Res.string.morphology_record_data_not_found)
    // This case and the two above take no arguments, but the cases below format data into the
    // message. HasMissingWaves joins missingWaves with commas and no spaces, so two entries whose
    // strings are A and B appear as A,B. SignalTooLong and SignalTooShort pass their Duration
    // limit as whole milliseconds narrowed to Int, truncating toward zero, so 2.5 seconds becomes
    // 2500. SegmentationModelFailed passes error as the format argument.
    FailedToCreateMorphologyAnalysis.SelectionIsOverTwoWaveforms -> getString(Res.string.morphology_selection_is_over_two_waveforms)
    is FailedToCreateMorphologyAnalysis.HasMissingWaves -> getString(
      Res.string.failed_to_detect_waves,
      missingWaves.joinToString(",")
    )

    is FailedToCreateMorphologyAnalysis.SignalTooLong -> getString(Res.string.selection_is_too_long, maximumMs.inWholeMilliseconds.toInt())
    is FailedToCreateMorphologyAnalysis.SignalTooShort -> getString(Res.string.selection_is_too_small, minimumMs.inWholeMilliseconds.toInt())
    is FailedToCreateMorphologyAnalysis.SegmentationModelFailed -> getString(
      Res.string.morphology_segmentation_failed,
      error
    )
  }

  is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis -> when (this) {
    // The save failures are split three ways: an empty laudist, a local persistence failure and a
    // remote upload failure each map to a distinct message.
    EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.LaudistIsEmpty -> getString(Res.string.empty_laudist)
    EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToPersistLocal -> getString(Res.string.failed_to_save_locally)
    EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToUploadRemote -> getString(Res.string.failed_to_upload_to_the_cloud)
  }
}
