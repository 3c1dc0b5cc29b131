/*
 * Shows an organization's veterinarians in one of three states: loading, empty or a scrollable
 * list. Loading is checked before emptiness, and AnimatedContent animates each change between the
 * states. Each row is a card with an initials avatar, the name and email, a shield for admins, and
 * an edit button that appears only when canEdit is true. Tapping the edit button passes the row's
 * id to onEditUserRequest. A DTO extension builds the UI model and counts only owners as admins.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PeopleOutline
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.loading_veterinarians
import zalnenex.app.generated.resources.no_veterinarians_found
import zalnenex.app.generated.resources.user_admin

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.client.apis.incloud.IncloudOrganizationUserDTO
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

@Composable
fun OrgVeterinariansListView(
  modifier: Modifier = Modifier,
  canEdit: Boolean,
  isLoading: Boolean,
  veterinarians: List<OrgVeterinarianUiModel>,
  onEditUserRequest: (Uuid) -> Unit,
) {
  // The list state is remembered at this level rather than inside the DATA branch, so the same
  // state object is kept while AnimatedContent swaps branches. The adapter wraps this same state,
  // so the scrollbar always follows the LazyColumn below.
  val lazyListState = rememberLazyListState()
  val adapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

  Box(modifier) {
    AnimatedContent(
      targetState = when {
        // Because loading wins, the spinner shows while isLoading is true even if an earlier
        // non-empty list is passed in. An empty list shows the empty message only once isLoading
        // is false.
        isLoading -> ListState.LOADING
        veterinarians.isEmpty() -> ListState.EMPTY
        else -> ListState.DATA
      }
    ) { state ->
      when (state) {
        ListState.LOADING -> {
          Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
              verticalArrangement = Arrangement.spacedBy(8.dp),
              horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              CircularProgressIndicator()
              // The ellipsis is added here in code, after the localized text.
              Text(
                stringResource(Res.string.loading_veterinarians) + "...",
                style = MaterialTheme.typography.bodyMedium
              )
            }
          }
        }

        ListState.EMPTY -> {
          Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
              horizontalAlignment = Alignment.CenterHorizontally,
            ) {
              Icon(
                Icons.Default.PeopleOutline,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.outline
              )
              Spacer(Modifier.height(16.dp))
              Text(
                stringResource(Res.string.no_veterinarians_found),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
              )
            }
          }
        }

        ListState.DATA -> {
          Box(Modifier) {
            val scrollbarStyle = inpLocalScrollbarStyle.current
            // The end padding equals the scrollbar thickness. The scrollbar is drawn over the same
            // Box at CenterEnd, so without this gap it would cover the right edge of the cards.
            LazyColumn(
              Modifier
                .fillMaxWidth()
                .padding(
                  end = scrollbarStyle.thickness
                ),
              state = lazyListState,
              verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
              // Keying by id keeps each row's composition tied to the same veterinarian when the
              // list reorders. LazyColumn throws if two items share a key, so ids must be unique
              // within the list.
              items(veterinarians, key = { it.id }) { veterinarian ->
                VeterinarianItemView(
                  canEdit = canEdit,
                  veterinarianUiModel = veterinarian,
                  onEditUserRequest = onEditUserRequest,
                )
              }
            }

            InpScrollbarView(
              adapterScroll,
              Modifier.align(Alignment.CenterEnd),
              isVertical = true
            )
          }
        }
      }
    }
  }
}

@Composable
private fun VeterinarianItemView(
  modifier: Modifier = Modifier,
  canEdit: Boolean,
  veterinarianUiModel: OrgVeterinarianUiModel,
  onEditUserRequest: (Uuid) -> Unit,
) {
  ElevatedCard(
    modifier = modifier,
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) makes this row take only the width left after the trailing icon row has been
      // measured. This means the shield and edit icons are never squeezed out by a long name or
      // email.
      Row(
        modifier = Modifier
          .padding(
            start = 8.dp,
          )
          .weight(1f),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        VetAvatar(
          Modifier.align(Alignment.CenterVertically),
          veterinarianUiModel.name,
        )

        Column(
          horizontalAlignment = Alignment.Start,
        ) {
          Text(
            text = veterinarianUiModel.name,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
          )

          Text(
            text = veterinarianUiModel.email,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }

      Row(
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The shield icon has no content description of its own, so the tooltip supplies the admin
        // label.
        if (veterinarianUiModel.isAdmin) {
          InpTooltipView(contentDescription = stringResource(Res.string.user_admin)) {
            Icon(Icons.Default.Shield, contentDescription = null)
          }
        }

        // The edit button fades in and out when canEdit changes. When canEdit is false the content
        // is empty, so the trailing row shrinks to the shield, or to nothing.
        AnimatedContent(
          targetState = canEdit,
        ) { state ->
          if (state) {
            IconButton(
              onClick = { onEditUserRequest(veterinarianUiModel.id) },
            ) {
              Icon(Icons.Default.Edit, contentDescription = null)
            }
          }
        }
      }
    }
  }
}

// Avatar senza immagine, con iniziali
@Composable
fun VetAvatar(
  modifier: Modifier = Modifier,
  fullName: String,
  size: Dp = 36.dp,
) {
  // The initials are the first two characters of the full name, not the first letter of each word.
  // For example, "maria rossi" becomes "MA". A one-character name gives a single letter, and an
  // empty name leaves the circle blank.
  val initials = fullName.take(2).uppercase()
  // The font is 40% of the diameter. With the default 36.dp, the size is 14.4 dp's worth of
  // pixels, turned into sp. The conversion divides out the user's font scale, so the letters stay
  // at 40% of the circle at any font-scale setting.
  val fontSize = with(LocalDensity.current) { (size.toPx() * 0.4f).toSp() }

  Box(
    modifier = modifier
      .size(size)
      .clip(CircleShape),
    contentAlignment = Alignment.Center
  ) {
    Text(
      text = initials,
      color = MaterialTheme.colorScheme.onPrimaryContainer,
      fontSize = fontSize,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
  }
}

/**
 * Only the OWNER permission sets isAdmin. Every other permission type maps to false.
 */
fun IncloudOrganizationUserDTO.toUiModel() = OrgVeterinarianUiModel(
  id = userId,
  name = name,
  email = email,
  isAdmin = permission == OrganizationUserPermissionType.OWNER,
)
