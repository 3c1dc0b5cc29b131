/*
 * Supplies an empty 40 dp wide box for a table header's corner; because invoke extends BoxScope,
 * it can only be called inside a parent Box.
 */
package vet.inpulse.app.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object TableHeaderCornerCell {
    @Composable
    operator fun BoxScope.invoke() {
        Box(Modifier.width(40.dp))
    }
}
