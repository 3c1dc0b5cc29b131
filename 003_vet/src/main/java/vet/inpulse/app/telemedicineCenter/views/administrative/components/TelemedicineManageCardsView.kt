/*
 * Shows a horizontal row of clickable, primary-coloured cards, one per list item, each with the
 * item's tab title, its tab icon and a value text. A click on a card calls the shared callback
 * with that card's tab. The list view binds the tab, and each card only forwards a parameterless
 * click.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

@Composable
fun TelemedicineManageCardItemView(
    modifier: Modifier = Modifier,
    telemedicineManageCard: TelemedicineManageCardItem,
    onManageTabChanged: () -> Unit
) {
    // Keeps the default elevated-card colours and overrides only the container and content
    // colours, so the card background and its text and icon use the theme's primary and onPrimary
    // pair.
    val colors = CardDefaults.elevatedCardColors().copy(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary)

    // The whole card is the click target. Its callback takes no argument, so the caller must bind
    // which tab the click means.
    ElevatedCard(
        onClick = onManageTabChanged,
        modifier = modifier,
        colors = colors,
        elevation = CardDefaults.elevatedCardElevation(
            defaultElevation = 2.dp
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(telemedicineManageCard.tab.title),
                style = MaterialTheme.typography.titleMedium
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null contentDescription makes the icon decorative for accessibility, so the
                // title and value texts carry the card's meaning.
                Icon(
                    telemedicineManageCard.tab.icon,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )

                Text(
                    text = telemedicineManageCard.cardValue,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

@Composable
fun TelemedicineManageCardsView(
    modifier: Modifier = Modifier,
    telemedicineManageCardList: List<TelemedicineManageCardItem>,
    onManageTabChanged: (TelemedicineManageTabs) -> Unit
) {
    // The row's width comes from its children's minimum intrinsic widths instead of filling the
    // available space.
    Row(
        modifier = modifier.width(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty list renders an empty row. Each lambda captures its own card's tab, so a click
        // reports the tab of the card that was clicked.
        telemedicineManageCardList.forEach { telemedicineManageCard ->
            TelemedicineManageCardItemView(
                modifier = Modifier.width(IntrinsicSize.Max).weight(1f),
                telemedicineManageCard = telemedicineManageCard,
                onManageTabChanged = { onManageTabChanged(telemedicineManageCard.tab) }
            )
        }
    }
}
