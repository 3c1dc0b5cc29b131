/*
 * Chooses whether the hint compares the full text or the text without its first character.
 */
package vet.inpulse.app.analysis.ecg.views.utils

internal enum class CompletionType { PHRASE, TAG }
