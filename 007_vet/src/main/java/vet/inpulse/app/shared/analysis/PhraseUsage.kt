/*
 * Two phrase usages, comments or conclusion; PhrasePicked carries one or null.
 */
package vet.inpulse.app.shared.analysis

enum class PhraseUsage {
    COMMENTS,
    CONCLUSION,
}
