/*
 * Renders a titled, scrollable list of cardiologist cards that offers add and edit actions.
 * TelemedicineCardiologistListView creates one lazy list state and shares it with a scrollbar
 * adapter, so the scrollbar tracks the list. It then hands each DTO to
 * TelemedicineCardiologistItemView. No click is handled here: the "+" button forwards to
 * onAddNewCardioRequest, and each card's edit button calls onEditUserRequest with that
 * cardiologist's id and name. The only state kept is the scroll position.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.ic_edit
import zalnenex.app.generated.resources.ic_status_success
import zalnenex.app.generated.resources.user_admin
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.AvatarWithInitials
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.IncloudCardiologistDTO

/**
 * Cards appear in the order of the given list. An empty list shows only the header row above an
 * empty scroll area.
 */
@Composable
fun TelemedicineCardiologistListView(
    modifier: Modifier = Modifier,
    cardiologists: List<IncloudCardiologistDTO>,
    onAddNewCardioRequest: () -> Unit,
    onEditUserRequest: (Uuid, String) -> Unit,
) {
    // Remembered so the scroll position survives recomposition. This same object must feed both
    // the LazyColumn and the scrollbar adapter, or the scrollbar would not follow the list.
    val lazyListState = rememberLazyListState()
    val adapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween keeps the title at the start edge and pushes the add button to the far end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(Res.string.cardiologist),
                style = MaterialTheme.typography.titleMedium
            )
            // Calls the callback directly with no arguments. Deciding what "add" means is left to
            // the caller.
            TextButton(
                onClick = onAddNewCardioRequest,
                content = { Text("+") },
            )
        }

        // The Box lets the scrollbar sit on top of the list. The list below reserves end padding
        // equal to the scrollbar thickness, so card content is not drawn underneath it.
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                // leave room for the scrollbar on the right
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = inpLocalScrollbarStyle.current.thickness),
                state = lazyListState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each DTO becomes one card, and cards are spaced 8 dp apart by the column's
                // arrangement.
                items(cardiologists) { cardiologist ->
                    TelemedicineCardiologistItemView(
                        cardiologist = cardiologist,
                        onEditUserRequest = onEditUserRequest
                    )
                }
            }

            // Aligned to CenterEnd inside the Box, so it occupies the right-hand strip that the
            // list's end padding leaves free.
            InpScrollbarView(
                adapter = adapterScroll,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true,
            )
        }
    }
}

/**
 * One card per cardiologist. Avatar, name and email sit on the left, and the optional admin marker
 * and edit button sit on the right.
 */
@Composable
private fun TelemedicineCardiologistItemView(
    modifier: Modifier = Modifier,
    cardiologist: IncloudCardiologistDTO,
    onEditUserRequest: (Uuid, String) -> Unit,
) {
    ElevatedCard(
        modifier = modifier,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this row all the width left after the right-hand icons are
            // measured. Long names or emails are therefore squeezed, while the buttons keep their
            // size.
            Row(
                modifier = Modifier
                    .padding(start = 8.dp)
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AvatarWithInitials(
                    fullName = cardiologist.name
                )
                Column {
                    Text(
                        text = cardiologist.name,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = cardiologist.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The admin marker is drawn only when isAdmin is true. For other users the slot is
                // empty, and the edit button moves to where the marker would be.
                if (cardiologist.isAdmin) {
                    // The tooltip carries the descriptive text, so the icon inside passes a null
                    // contentDescription.
                    InpTooltipView(contentDescription = stringResource(Res.string.user_admin)) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_status_success),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The click passes the id and name captured from this card's DTO, so the parent
                // learns which user to edit without looking it up.
                IconButton(
                    onClick = {
                        onEditUserRequest(cardiologist.id, cardiologist.name)
                    },
                    content = {
                        Icon(
                            painter = painterResource(Res.drawable.ic_edit),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                )
            }
        }
    }
}
