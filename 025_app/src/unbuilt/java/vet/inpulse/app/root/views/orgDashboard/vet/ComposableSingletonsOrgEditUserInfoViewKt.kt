/*
 * Holds reusable composable content for showing and editing a user's permissions. One lambda picks
 * a 16 dp icon for a permission option. The other two lambdas supply row content for a
 * remove-from-organization action and a cancel action.
 */
@file:Suppress("ktlint")

package vet.inpulse.app.root.views.orgDashboard.vet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel
import zalnenex.app.generated.resources.remove_user_from_org
import zalnenex.app.generated.resources.user_admin
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.core.client.apis.incloud.OrganizationUserPermissionType

object `ComposableSingletons$OrgEditUserInfoViewKt` {
  /**
   * Only OWNER gets the user_admin drawable. Every other permission type falls back to the
   * outlined person icon. Both icons are 16 dp and have no content description.
   */
  internal val `lambda$1354219868`:
    @Composable
    (OrganizationUserPermissionType) -> Unit =
    { option: OrganizationUserPermissionType ->
      if (option == OrganizationUserPermissionType.OWNER) {
        Icon(painter = painterResource(Res.drawable.user_admin),
            contentDescription = null,
            modifier = Modifier.size(16.dp))
      } else {
        Icon(Icons.Outlined.Person, null, modifier = Modifier.size(16.dp))
      }
    }

  /**
   * Must run inside a RowScope. It lays out an 18 dp delete icon, then an 8 dp spacer, then the
   * localized remove_user_from_org text.
   */
  internal val `lambda$1376903613`: @Composable RowScope.() -> Unit =
    {
      Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(8.dp))
      Text(stringResource(Res.string.remove_user_from_org))
    }

  /**
   * Row content that holds only the localized cancel label, with no icon.
   */
  internal val `lambda$248466673`: @Composable RowScope.() -> Unit =
    {
      Text(stringResource(Res.string.cancel))
    }
}
