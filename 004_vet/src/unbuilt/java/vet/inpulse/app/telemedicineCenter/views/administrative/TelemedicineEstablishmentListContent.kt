/*
 * Renders the telemedicine establishments as a scrollable table, with a scrollbar drawn over its
 * right edge. TelemedicineEstablishmentListContent records the width it was given, then builds the
 * LazyColumn whose items come from createItems. createItems adds one header item and then one row
 * per establishment. The same six column weights go to the header and to every row, so header
 * cells and row cells use matching weights. The caller owns the list state, the scrollbar adapter
 * and the totalWidth holder, and this code writes the width into totalWidth.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.R
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentItem

@Composable
internal fun BoxWithConstraintsScope.TelemedicineEstablishmentListContent(
    lazyListState: LazyListState,
    establishmentList: List<TelemedicineEstablishmentItem>,
    onSeeDetailsRequest: (TelemedicineEstablishmentItem) -> Unit,
    rememberAdapterScroll: InpVerticalScrollBar,
    totalWidth: MutableState<Dp>,
    establishmentImageColumnWeight: Float,
    establishmentNameColumnWeight: Float,
    establishmentEmailColumnWeight: Float,
    establishmentPhoneColumnWeight: Float,
    establishmentLegalNameColumnWeight: Float,
    seeDetailsColumnWeight: Float,
) {
    // Writes the width available inside the enclosing BoxWithConstraints into the caller's state
    // on every composition, so whoever holds totalWidth sees the current width after a resize.
    totalWidth.value = maxWidth
    // The column weights are captured when the remembered lambda is created but are not keys of
    // remember. A change in weights alone therefore keeps the earlier lambda and its earlier
    // weight values until the list or the callback changes.
    LazyColumn(
        modifier = Modifier.fillMaxHeight(),
        state = lazyListState,
        // The list content is rebuilt only when the data or the callback change
        content = remember<LazyListScope.() -> Unit>(establishmentList, onSeeDetailsRequest) {
            {
                // Runs inside the LazyListScope, so the header and rows are added each time
                // LazyColumn invokes this content lambda.
                createItems(
                    establishmentList = establishmentList,
                    establishmentImageColumnWeight = establishmentImageColumnWeight,
                    establishmentNameColumnWeight = establishmentNameColumnWeight,
                    establishmentEmailColumnWeight = establishmentEmailColumnWeight,
                    establishmentPhoneColumnWeight = establishmentPhoneColumnWeight,
                    establishmentLegalNameColumnWeight = establishmentLegalNameColumnWeight,
                    seeDetailsColumnWeight = seeDetailsColumnWeight,
                    onSeeDetailsRequest = onSeeDetailsRequest,
                )
            }
        }
    )
    // Declared after the LazyColumn in the same box, so it is drawn over the list. It is pinned to
    // the vertical centre of the right edge, and its position comes from the adapter passed in by
    // the caller.
    InpScrollbarView(
        scrollAdapter = rememberAdapterScroll,
        modifier = Modifier.align(Alignment.CenterEnd),
        isScrolledDefault = true
    )
}

/**
 * Adds the header as the list's first item, so it scrolls away with the rows rather than staying
 * fixed. When establishmentList is empty, only the header row appears. Rows are given no key, so
 * each one is identified by its position in the list.
 */
private fun LazyListScope.createItems(
    establishmentList: List<TelemedicineEstablishmentItem>,
    establishmentImageColumnWeight: Float,
    establishmentNameColumnWeight: Float,
    establishmentEmailColumnWeight: Float,
    establishmentPhoneColumnWeight: Float,
    establishmentLegalNameColumnWeight: Float,
    seeDetailsColumnWeight: Float,
    onSeeDetailsRequest: (TelemedicineEstablishmentItem) -> Unit,
) {
    // Table header
    item {
        // The image column and the details column have empty header text, so only the name, email,
        // phone and legal name columns show titles.
        BaseTableItemRow(
            columnItems = listOf(
                TableColumnItem(
                    weight = establishmentImageColumnWeight,
                    text = "",
                    textAlign = TextAlign.Center
                ),
                TableColumnItem(
                    weight = establishmentNameColumnWeight,
                    text = stringResource(id = R.string.establishment_name_table_title),
                    textAlign = TextAlign.Start
                ),
                TableColumnItem(
                    weight = establishmentEmailColumnWeight,
                    text = stringResource(id = R.string.contact_email_table_title),
                    textAlign = TextAlign.Center
                ),
                TableColumnItem(
                    weight = establishmentPhoneColumnWeight,
                    text = stringResource(id = R.string.contact_phone_table_title),
                    textAlign = TextAlign.Center
                ),
                TableColumnItem(
                    weight = establishmentLegalNameColumnWeight,
                    text = stringResource(id = R.string.establishment_legal_name_table_title),
                    textAlign = TextAlign.Start
                ),
                TableColumnItem(
                    weight = seeDetailsColumnWeight,
                    text = "",
                    textAlign = TextAlign.Center
                )
            )
        )
    }

    // For each establishment, a null imageUrl becomes an empty URL, and the clinic placeholder
    // drawable serves both as the preview image and as the error image. A null email or phone
    // shows as empty text, while name and legalName are used as they are. The last cell is a
    // secondary action whose handler closes over currentItem, so tapping it passes that row's
    // establishment to onSeeDetailsRequest.
    items(establishmentList) { currentItem ->
        BaseTableItemRow(
            columnItems = listOf(
                TableColumnItem(
                    weight = establishmentImageColumnWeight,
                    composableItem = {
                        LoadImageFromUrl(
                            modifier = Modifier
                                .fillMaxHeight()
                                .aspectRatio(1f),
                            url = currentItem.imageUrl.orEmpty(),
                            contentDescription = "",
                            imageModifier = Modifier
                                .padding(6.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                            previewPlaceholderId = R.drawable.ic_veterinary_clinic_image_placeholder,
                            errorDrawableResId = R.drawable.ic_veterinary_clinic_image_placeholder
                        )
                    },
                ),
                TableColumnItem(
                    weight = establishmentNameColumnWeight,
                    text = currentItem.name,
                ),
                TableColumnItem(
                    weight = establishmentEmailColumnWeight,
                    text = currentItem.email.orEmpty(),
                    textAlign = TextAlign.Center
                ),
                TableColumnItem(
                    weight = establishmentPhoneColumnWeight,
                    text = currentItem.phone.orEmpty(),
                    textAlign = TextAlign.Center
                ),
                TableColumnItem(
                    weight = establishmentLegalNameColumnWeight,
                    text = currentItem.legalName,
                ),
                TableColumnItem(
                    weight = seeDetailsColumnWeight,
                    imageVectorResId = R.drawable.ic_see_details,
                    isActionSecondary = true,
                    actionDescription = stringResource(id = R.string.see_details_telemedicine_center_title),
                    textAlign = TextAlign.Center,
                    onActionRequest = { onSeeDetailsRequest(currentItem) }
                )
            ),
        )
    }
}
