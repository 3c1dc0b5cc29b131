/*
 * Shows a horizontally scrolling row of clickable dashboard summary cards, with a horizontal
 * scrollbar drawn over the row's bottom edge. The public list composable creates one LazyListState
 * and hands it both to the LazyRow and to the scrollbar adapter, so the scrollbar follows the
 * row's scroll position. Each card is drawn by the private item composable. A tap passes that
 * card's DashboardInfo back to the caller.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.telemedicineCenter.views.administrative.DashboardInfo
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineDashboardInfoItem

@Composable
fun InpTelemedicineCardInfoListView(
	modifier: Modifier = Modifier,
	dashboardList: List<TelemedicineDashboardInfoItem>,
	onClick: (DashboardInfo) -> Unit,
){
	// The state is remembered across recompositions and shared with the scrollbar adapter. A
	// separate state here would leave the scrollbar out of step with the row.
	val lazyListState = rememberLazyListState()
	val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)
	// The Box lets the scrollbar sit over the row's reserved bottom padding instead of taking its
	// own layout slot.
	Box {
		LazyRow(
			// leave room below the row for the scrollbar
			modifier = modifier
				.fillMaxWidth()
				.padding(bottom = inpLocalScrollbarStyle.current.thickness),
			state = lazyListState,
			horizontalArrangement = Arrangement.SpaceBetween
		) {
			// Each click lambda captures its own item, so the caller gets the tapped card's
			// DashboardInfo rather than a position.
			items(dashboardList) { item ->
				TelemedicineCardInfoItemView(
					cardTitle = item.dashboardInfo.title,
					cardValue = item.value,
					cardDescription = item.dashboardInfo.subtitle,
					icon = item.dashboardInfo.icon,
					onClick = { onClick(item.dashboardInfo) }
				)
			}
		}
		// The scrollbar is pinned to the bottom end and set to horizontal to match the row.
		InpScrollbarView(
			rememberAdapterScroll,
			modifier = Modifier.align(Alignment.BottomEnd),
			isVertical = false,
		)
	}
}

@Composable
private fun TelemedicineCardInfoItemView(
	cardTitle: StringResource,
	cardValue: String,
	cardDescription: StringResource,
	icon: @Composable () -> Unit,
	onClick: () -> Unit
){
	val cardContainerColor = MaterialTheme.colorScheme.primaryContainer
	val cardContentColor = MaterialTheme.colorScheme.onPrimaryContainer
	val shadowColor = MaterialTheme.colorScheme.primary
	// This circle colour is fixed and does not follow the theme, unlike the other card colours.
	val boxWithIconColor = Color(0xFFBC2525)
	// Shadow comes before background, so the background fills the medium shape, and the tap area
	// covers the whole 230 by 105 dp card.
	Box(
		modifier = Modifier
			.shadow(
				elevation = 10.dp,
				shape = MaterialTheme.shapes.medium,
			)
			.background(cardContainerColor)
			.size(width = 230.dp, height = 105.dp)
			.clickable { onClick() },
	){
		Column(
			modifier = Modifier.padding(8.dp)
		){
			Text(
				text = stringResource(cardTitle),
				modifier = Modifier.fillMaxWidth(),
				color = cardContentColor,
				textAlign = TextAlign.Start,
				style = MaterialTheme.typography.titleSmall,
			)
			// The divider spans 70% of the text width.
			HorizontalDivider(
				modifier = Modifier
					.shadow(5.dp, spotColor = shadowColor)
					.fillMaxWidth(0.7f),
				thickness = 1.dp,
				color = cardContentColor
			)
			// The weighted spacer takes the card's leftover height and pushes the value row to the
			// bottom.
			Spacer(modifier = Modifier.weight(1f))
			Row(
				modifier = Modifier.fillMaxWidth(),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.Top
			){
				// Offset moves the value text 15 dp down when drawn without changing the row's
				// measured layout.
				Column(
					modifier = Modifier.offset(y = 15.dp),
					verticalArrangement = Arrangement.Center
				) {
					Text(
						text = cardValue,
						color = cardContentColor,
						style = MaterialTheme.typography.headlineSmall
					)
					Text(
						text = stringResource(cardDescription),
						color = cardContentColor,
						style = MaterialTheme.typography.labelSmall
					)
				}
				// The 70 dp circle is shifted 20 dp right and down past the padding. The card's
				// elevated shadow clips by default, so part of the circle is cut off at the card's
				// corner.
				Box(
					modifier = Modifier
						.offset(20.dp,20.dp)
						.shadow(10.dp,CircleShape, spotColor = shadowColor)
						.size(70.dp)
						.background(boxWithIconColor, CircleShape)
					,
					contentAlignment = Alignment.Center
				) {
					icon()
				}
			}
		}
	}
}
