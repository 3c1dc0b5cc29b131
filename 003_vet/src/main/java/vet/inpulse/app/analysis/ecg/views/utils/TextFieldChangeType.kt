/*
 * Classifies the last text field edit; cursor moves and deletions suppress suggestions.
 */
package vet.inpulse.app.analysis.ecg.views.utils

enum class TextFieldChangeType { Idle, CursorMoved, TextDeleted, TextInserted, TextReplaced }
