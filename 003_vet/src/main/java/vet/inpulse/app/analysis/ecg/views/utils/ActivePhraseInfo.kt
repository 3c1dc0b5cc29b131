/*
 * Bundles the typed phrase text, its range and its completion kind.
 */
package vet.inpulse.app.analysis.ecg.views.utils

import androidx.compose.ui.text.TextRange

internal data class ActivePhraseInfo(val text: String, val range: TextRange, val type: CompletionType)
