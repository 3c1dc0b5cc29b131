/*
 * Renders one row of a veterinarian table as four side-by-side cells: name with establishment,
 * email, first phone number and exam count. TelemedicineVeterinarianTableView builds the Row and
 * passes each cell's content to VeterinarianTableCell, which stacks it in a centered Column. A
 * missing email or phone shows a localized placeholder string instead.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_email
import zalnenex.app.generated.resources.empty_phone
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineVeterinarianItem

@Composable
fun TelemedicineVeterinarianTableView(
    modifier: Modifier = Modifier,
    vetInfo: TelemedicineVeterinarianItem,
    vetNameColumnWeight: Float,
    vetEmailColumnWeight: Float,
    vetPhoneColumnWeight: Float,
    examsCountColumnWeight: Float
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each cell's width is its weight's share of the sum of all four weights. For example,
        // weights 3, 3, 2 and 1 give the name cell 3/9 of the row. Compose rejects weights that
        // are not greater than zero.
        VeterinarianTableCell(Modifier.weight(vetNameColumnWeight)) {
            Text(
                text = vetInfo.vetInfo.name,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = vetInfo.establishment.name,
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis
            )
        }

        VeterinarianTableCell(Modifier.weight(vetEmailColumnWeight)) {
            // A null email falls back to the empty_email resource.
            Text(
                text = vetInfo.vetInfo.email ?: stringResource(Res.string.empty_email),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis
            )
        }
        VeterinarianTableCell(Modifier.weight(vetPhoneColumnWeight)) {
            // Only the first phone number is shown, and an empty list shows empty_phone. This cell
            // sets no style, so it uses the surrounding default text style.
            Text(
                text = vetInfo.vetInfo.phoneNumbers.firstOrNull() ?: stringResource(Res.string.empty_phone),
                overflow = TextOverflow.Ellipsis
            )
        }
        VeterinarianTableCell(Modifier.weight(examsCountColumnWeight)) {
            Text(
                text = vetInfo.examsCount.toString(),
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The RowScope receiver limits calls to inside a Row, where the caller builds the weight modifier
 * passed in.
 */
@Composable
fun RowScope.VeterinarianTableCell(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit = {}
) {
    // Children are centered horizontally with 4dp between them, so the name cell's two lines sit
    // 4dp apart.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content
    )

}
