package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import vet.inpulse.app.shared.views.RowOrColumnScope

// Default per-item modifier for GridNotLazy: no extra modification.
internal object GridNotLazyItemModifier {
    /**
     * The item index is ignored, so every item gets the plain Modifier unchanged.
     */
    @Composable
    fun RowOrColumnScope.invoke(it: Int): Modifier = Modifier
}
