/*
 * Supplies one empty column lambda for the veterinarian table, kept as a single stable instance in
 * the object.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTelemedicineVeterinarianTableViewKt {

    /**
     * Empty content lambda for a Column.
     */
    val `emptyColumnContent`: @Composable ColumnScope.() -> Unit = {}
}
