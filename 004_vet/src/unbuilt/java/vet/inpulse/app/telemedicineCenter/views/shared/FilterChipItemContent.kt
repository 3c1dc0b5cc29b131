/*
 * Renders the telemedicine filter chip as the label of a shared filter chip with a one-dp
 * onSurface border, so it can sit in a lazy staggered grid.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * Keeps the column scope, filter set and change callback so invoke can later draw the chip with
 * the column as receiver.
 */
class FilterChipItemContent(
    private val columnScope: ColumnScope,
    private val filters: Set<TelemedicineFilter>,
    private val onFiltersChanged: (Set<TelemedicineFilter>) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyStaggeredGridItemScope) {
        InpFilterChipView(
            label = {
                with(columnScope) {
                    TelemedicineFilterChip(filters, onFiltersChanged)
                }
            },
            trailingIcon = { },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
        )
    }
}
