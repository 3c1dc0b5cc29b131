/*
 * Private accessors that unwrap Compose state holders passed in by the caller; no state is kept
 * here. The dialog and focus flags are MutableState, so each has a getter and a setter. The
 * parameter and phrase lists are read-only State, so they have only getters.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.phraseBank.PhraseBankItem

// Helpers that read and write the Compose state values used by the right panel's dialogs,
// focus flags, selected parameters and matched phrases.
private fun getShowSuggestedParametersInfoDialog(showSuggestedParametersInfoDialog: MutableState<Boolean>): Boolean =
  showSuggestedParametersInfoDialog.value

/**
 * Assigning value notifies Compose snapshot readers, so any composable that read this flag
 * recomposes.
 */
private fun setShowSuggestedParametersInfoDialog(showSuggestedParametersInfoDialog: MutableState<Boolean>, value: Boolean) {
  showSuggestedParametersInfoDialog.value = value
}

private fun getShowOtherParametersInfoDialog(showOtherParametersInfoDialog: MutableState<Boolean>): Boolean =
  showOtherParametersInfoDialog.value

private fun setShowOtherParametersInfoDialog(showOtherParametersInfoDialog: MutableState<Boolean>, value: Boolean) {
  showOtherParametersInfoDialog.value = value
}

private fun getShowAddCustomParameterDialog(showAddCustomParameterDialog: MutableState<Boolean>): Boolean =
  showAddCustomParameterDialog.value

private fun setShowAddCustomParameterDialog(showAddCustomParameterDialog: MutableState<Boolean>, value: Boolean) {
  showAddCustomParameterDialog.value = value
}

/**
 * Reading value during composition subscribes the caller, so the displayed list follows changes
 * made by whoever owns the holder.
 */
private fun getSelectedSuggestedParameters(selectedSuggestedParameters: State<List<EcgReportParameter>>): List<EcgReportParameter> =
  selectedSuggestedParameters.value

private fun getSelectedOthersParameters(selectedOthersParameters: State<List<EcgReportParameter>>): List<EcgReportParameter> =
  selectedOthersParameters.value

private fun getIsCommentsWithFocus(isCommentsWithFocus: MutableState<Boolean>): Boolean =
  isCommentsWithFocus.value

/**
 * Comment focus and conclusion focus are independent flags; setting one here never clears the
 * other.
 */
private fun setIsCommentsWithFocus(isCommentsWithFocus: MutableState<Boolean>, value: Boolean) {
  isCommentsWithFocus.value = value
}

private fun getIsConclusionWithFocus(isConclusionWithFocus: MutableState<Boolean>): Boolean =
  isConclusionWithFocus.value

private fun setIsConclusionWithFocus(isConclusionWithFocus: MutableState<Boolean>, value: Boolean) {
  isConclusionWithFocus.value = value
}

/**
 * The holder is typed to PhraseBankItem.V2, so only items of that variant are returned.
 */
private fun getCommentsMatchPhrases(commentsMatchPhrases: State<List<PhraseBankItem.V2>>): List<PhraseBankItem.V2> =
  commentsMatchPhrases.value

private fun getConclusionMatchPhrases(conclusionMatchPhrases: State<List<PhraseBankItem.V2>>): List<PhraseBankItem.V2> =
  conclusionMatchPhrases.value
