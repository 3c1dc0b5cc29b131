/*
 * Holds shared composable lambdas: an outlined edit icon, and a preview that renders SelectorField
 * with fixed sample values.
 */
package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsSelectorFields {
    /**
     * A null content description marks the icon as decorative for accessibility services.
     */
    internal val `editIcon` : @Composable () -> Unit = {
    androidx.compose.material3.Icon(
    imageVector = androidx.compose.material.icons.Icons.Outlined.Edit,
    contentDescription = null
)
    }

    /**
     * Renders SelectorField at full width with sample text, no error message, and empty click and
     * icon lambdas.
     */
    internal val `selectorFieldPreview` : @Composable () -> Unit = {
        SelectorField(
            modifier = Modifier.fillMaxWidth(),
            value = "John Doe",
            errorMessage = null,
            fieldText = "Name",
            onClick = {  },
            icon = {  }
        )
    }
}
