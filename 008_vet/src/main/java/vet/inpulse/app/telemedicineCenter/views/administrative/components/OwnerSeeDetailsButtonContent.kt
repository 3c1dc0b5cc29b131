/*
 * Lays out an eye icon, an 8 dp gap and the localized see_details label in body-medium type.
 * Content extends RowScope inside an object, so callers run it within a Row-scoped lambda, such as
 * a button's content, with the object brought into scope through with(...).
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.see_details
import org.jetbrains.compose.resources.stringResource

internal object OwnerSeeDetailsButtonContent {
    @Composable
    fun RowScope.Content() {
        // A null description makes accessibility services skip the icon, so the label alone names
        // the action.
        Icon(imageVector = Icons.Default.Visibility, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        // Ellipsis trims the label when the row cannot give it enough room.
        Text(
            text = stringResource(Res.string.see_details),
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis
        )
    }
}
