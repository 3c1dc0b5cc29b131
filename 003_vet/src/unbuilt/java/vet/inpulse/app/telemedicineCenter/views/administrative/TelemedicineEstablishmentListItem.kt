/*
 * Builds the content block for a lazy list that shows establishments as table rows, with one row
 * and one divider per item. The caller passes the returned lambda to a lazy list. Every row
 * receives the same column weights and see-details callback unchanged, and reads the shared width
 * state so that all rows line up to one total width.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.telemedicineCenter.views.administrative.components.TelemedicineEstablishmentTableContentView
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentItem

fun TelemedicineEstablishmentListItem(
    items: List<TelemedicineEstablishmentItem>,
    establishmentImageColumnWeight: Float,
    establishmentNameColumnWeight: Float,
    establishmentEmailColumnWeight: Float,
    establishmentPhoneColumnWeight: Float,
    establishmentLegalNameColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    onSeeDetailsRequest: (TelemedicineEstablishmentItem) -> Unit,
    totalWidthDelegate: MutableState<Dp>
) : LazyListScope.() -> Unit {
    // The returned lambda does nothing until a lazy list runs it as content. Items, weights and
    // callback are captured here, so changing them requires calling this function again.
    return {
        // Items are keyed by position by default, since no key is given here.
        items(items) { establishment ->
            TelemedicineEstablishmentTableContentView(
                totalWidth = totalWidthDelegate.value,
                item = establishment,
                establishmentImageColumnWeight = establishmentImageColumnWeight,
                establishmentNameColumnWeight = establishmentNameColumnWeight,
                establishmentEmailColumnWeight = establishmentEmailColumnWeight,
                establishmentPhoneColumnWeight = establishmentPhoneColumnWeight,
                establishmentLegalNameColumnWeight = establishmentLegalNameColumnWeight,
                seeDetailsColumnWeight = seeDetailsColumnWeight,
                onSeeDetailsClicked = onSeeDetailsRequest
            )
            // A 1 dp divider follows every row, including the last one.
            HorizontalDivider(modifier = Modifier.shadow(elevation = 1 .dp), thickness = 1.dp)
        }
    }
}
