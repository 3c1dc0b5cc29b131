package vet.inpulse.app.registration.views.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/**
 * Stable no-op slot for when no FAB content is wanted.
 */
val registrationFabEmpty: @Composable () -> Unit = {}

/**
 * remember keeps one onSelect instance across recompositions; selections are ignored.
 */
val registrationFabDropdown: @Composable () -> Unit = {
    CreateNewEntityDropdown(
        dropDownAlignment = Alignment.Start,
        onSelect = remember { { _ -> } },
    )
}
