/*
 * Draws the title row for an establishments table: one horizontal row of six header cells, each
 * given a share of the width by one of the constructor weights. The weights are fixed when the
 * object is built, and calling the instance as a composable applies them in the same left-to-right
 * order as the parameters, so the cell order here decides which title sits over which weight.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.phone_text
import org.jetbrains.compose.resources.stringResource

/**
 * Each weight goes to RowScope.weight, which requires a value above zero. The row then splits its
 * width in proportion: for example, weights 1, 3, 3, 2, 3 and 1 sum to 13, so the name column gets
 * 3/13 of the row.
 */
internal class EstablishmentHeaderContent(

    private val establishmentImageColumnWeight: Float,
    private val establishmentNameColumnWeight: Float,
    private val establishmentEmailColumnWeight: Float,
    private val establishmentPhoneColumnWeight: Float,
    private val establishmentLegalNameColumnWeight: Float,
    private val seeDetailsColumnWeight: Float,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // An empty title still takes its weighted width, so the titles after it stay in their
            // places.
            TableHeaderCell(
                modifier = Modifier.weight(weight = establishmentImageColumnWeight),
                text = "",
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = establishmentNameColumnWeight),
                text = stringResource(Res.string.establishment_text)
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = establishmentEmailColumnWeight),
                text = stringResource(Res.string.email_text)
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = establishmentPhoneColumnWeight),
                text = stringResource(Res.string.phone_text)
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = establishmentLegalNameColumnWeight),
                text = stringResource(Res.string.legal_name_text)
            )
            TableHeaderCell(
                modifier = Modifier.weight(weight = seeDetailsColumnWeight),
                text = ""
            )
        }
    }
}
