/*
 * Holds the string resources for a title, plus an optional abbreviation and sub-abbreviation that
 * are null unless given.
 */
package vet.inpulse.app.shared.analysis.ecg.data

import org.jetbrains.compose.resources.StringResource

internal data class TranslatedInfos(
    val title: StringResource,
    val abbreviation: StringResource? = null,
    val subAbbreviation: StringResource? = null,
)
