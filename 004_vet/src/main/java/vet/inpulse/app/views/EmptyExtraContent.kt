package vet.inpulse.app.views

import androidx.compose.runtime.Composable

/**
 * Matches the extra-content slot signature of InpulseAppContent, ignoring both the receiver and
 * the dark-mode flag.
 */
internal object EmptyExtraContent {
    // Default extra content: draws nothing.
    @Composable
    operator fun invoke(receiver: Any?, darkMode: Boolean) {
    }
}
