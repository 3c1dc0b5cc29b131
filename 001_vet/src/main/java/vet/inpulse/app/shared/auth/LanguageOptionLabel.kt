/*
 * Returns each language option's displayText as its label, packaged as a reusable composable
 * function object.
 */
package vet.inpulse.app.shared.auth

import androidx.compose.runtime.Composable

import vet.inpulse.app.shared.data.LanguageOptions

private object LanguageOptionLabel : @Composable (LanguageOptions) -> String {
    @Composable
    override fun invoke(option: LanguageOptions): String {
        return option.displayText
    }
}
