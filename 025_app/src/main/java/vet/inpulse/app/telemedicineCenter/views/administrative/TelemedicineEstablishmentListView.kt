/*
 * Shows establishments as a scrollable table inside a card: a colored header row, then one card
 * row per item with logo, name, email, first phone number, legal name and a details button that
 * hands the item to onSeeDetailsRequest. The header and the body rows share six column weights, so
 * their columns line up. BoxWithConstraints stores the available width in totalWidth, and the logo
 * cell reads it to size its image. A vertical scrollbar sits over the right edge and is driven by
 * the same LazyListState as the list.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.establishment_text
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.see_details_text
import io.kamel.image.KamelImage
import io.kamel.image.asyncPainterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs.TelemedicineEstablishmentItem
import vet.inpulse.app.telemedicineCenter.views.administrative.components.EstablishmentTableCell

@Composable
fun TelemedicineEstablishmentListView(modifier: Modifier = Modifier, establishmentList: List<TelemedicineEstablishmentItem>, onSeeDetailsRequest: (TelemedicineEstablishmentItem) -> Unit) {

	// Weights are relative within a Row, and these six sum to 1.65. The image column therefore
	// gets about 0.20/1.65 ≈ 12% of the row, each 0.30 column about 18%, and the details column
	// about 15%. Header and body rows both read these values, so changing a weight in only one row
	// misaligns the columns.
	val establishmentImageColumnWeight: Float = 0.20f
	val establishmentNameColumnWeight: Float = 0.30f
	val establishmentEmailColumnWeight: Float = 0.30f
	val establishmentPhoneColumnWeight: Float = 0.30f
	val establishmentLegalNameColumnWeight: Float = 0.30f
	val seeDetailsColumnWeight: Float = 0.25f

	// The scrollbar adapter shares this state, so the scrollbar both follows and moves the list's
	// scroll position.
	val lazyListState: LazyListState = rememberLazyListState()
	val adapter = inpRememberLazyListScrollbarAdapter(lazyListState)
	// Available width, used to size the establishment images
	val totalWidth = remember { mutableStateOf(0.dp) }


	ElevatedCard(
		modifier = modifier,
	) {
		BoxWithConstraints {
			// Because totalWidth is a state object, writing it here on each composition makes the
			// logo images resize when the card's width changes.
			totalWidth.value = maxWidth

			LazyColumn(
				modifier = Modifier.fillMaxHeight(),
				state = lazyListState
			) {

				// The header is the first lazy item rather than a fixed element, so it scrolls out
				// of view along with the rows.
				item {
					// Only the top corners are rounded, and the header uses the theme's primary
					// and onPrimary colors to stand apart from the rows.
					ElevatedCard(
						shape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
						colors = CardDefaults
							.elevatedCardColors()
							.copy(
								containerColor = MaterialTheme.colorScheme.primary,
								contentColor = MaterialTheme.colorScheme.onPrimary
							)
					) {
						Row(
							modifier = Modifier.padding(horizontal = 8.dp),
							horizontalArrangement = Arrangement.Center,
							verticalAlignment = Alignment.Top
						) {
							// The image and details columns get blank header cells so that every
							// weight still takes up space and the header lines up with the rows.
							TableHeaderCell(Modifier.weight(establishmentImageColumnWeight), "")

							TableHeaderCell(Modifier.weight(establishmentNameColumnWeight), stringResource(Res.string.establishment_text))

							TableHeaderCell(Modifier.weight(establishmentEmailColumnWeight), stringResource(Res.string.email_text))

							TableHeaderCell(Modifier.weight(establishmentPhoneColumnWeight), stringResource(Res.string.phone_text))

							TableHeaderCell(Modifier.weight(establishmentLegalNameColumnWeight), stringResource(Res.string.legal_name_text))

							TableHeaderCell(Modifier.weight(seeDetailsColumnWeight),"")
						}
					}
				}

				// One card row is built per entry; an empty list shows only the header. No key is
				// given, so rows are identified by their position.
				items(
					items = establishmentList
				) {item ->

					ElevatedCard(
						modifier = Modifier
							.padding(
								vertical = 2.dp
							)
							.clip(MaterialTheme.shapes.extraSmall)
					)  {
						Row(
							modifier = Modifier.padding(horizontal = 8.dp)
						) {
							EstablishmentTableCell(Modifier.weight(establishmentImageColumnWeight)) {
								// The image width is 20% of the whole measured width, not of the
								// column. For example, maxWidth 1000.dp gives 1000 × 0.20 =
								// 200.dp, and aspectRatio(1.2f) then makes the image about
								// 166.7.dp tall.
								KamelImage(
									resource = asyncPainterResource(data = item.establishmentInfo.logoUrl.orEmpty()),
									contentDescription = null,
									animationSpec = spring(),
									modifier = Modifier
										.width((totalWidth.value.value * establishmentImageColumnWeight).dp)
										.aspectRatio(1.2f)
										.clip(MaterialTheme.shapes.small)
										.padding(4.dp)
								)
							}

							EstablishmentTableCell(Modifier.weight(establishmentNameColumnWeight)) {
								Row(
									modifier = Modifier.fillMaxWidth(),
									horizontalArrangement = Arrangement.Center,
									verticalAlignment = Alignment.CenterVertically
								) {
									// The horizontal padding keeps the centered text away from the
									// neighboring cells.
									Text(modifier = Modifier.padding(horizontal = 16.dp), text = item.establishmentInfo.name)
								}
							}

							EstablishmentTableCell(Modifier.weight(establishmentEmailColumnWeight)) {
								Row(
									modifier = Modifier.fillMaxWidth(),
									horizontalArrangement = Arrangement.Center,
									verticalAlignment = Alignment.CenterVertically
								) {
									Text(modifier = Modifier.padding(horizontal = 16.dp), text = item.establishmentEmail)
								}
							}

							EstablishmentTableCell(Modifier.weight(establishmentPhoneColumnWeight)) {
								Row(
									modifier = Modifier.fillMaxWidth(),
									horizontalArrangement = Arrangement.Center,
									verticalAlignment = Alignment.CenterVertically
								) {
									// Only the first listed number is shown; none leaves the cell
									// empty.
									Text(modifier = Modifier.padding(horizontal = 16.dp), text = item.establishmentInfo.phoneNumbers.firstOrNull().orEmpty())
								}
							}

							EstablishmentTableCell(Modifier.weight(establishmentLegalNameColumnWeight)) {
								Row(
									modifier = Modifier.fillMaxWidth(),
									horizontalArrangement = Arrangement.Center,
									verticalAlignment = Alignment.CenterVertically
								) {
									// A null legal name leaves the cell blank instead of failing.
									Text(modifier = Modifier.padding(horizontal = 16.dp), text = item.establishmentInfo.legalName.orEmpty())
								}
							}

							EstablishmentTableCell(Modifier.weight(seeDetailsColumnWeight)) {
								// The click hands the whole item to the caller; this view keeps no
								// selection or details state of its own.
								ElevatedButton(
									modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
									onClick = {
										onSeeDetailsRequest(item)
									}
								) {
									Text(
										modifier = Modifier.padding(vertical = 2.dp),
										text = stringResource(Res.string.see_details_text)
									)
								}
							}

						}
					}

				}
			}

			// Placed after the LazyColumn in the same box, so it draws on top of the list at the
			// right edge, vertically centered.
			InpScrollbarView(modifier = Modifier.align(Alignment.CenterEnd), adapter = adapter, isVertical = true)
		}
	}
}
