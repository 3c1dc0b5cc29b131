/*
 * Renders one row of a telemedicine members table: photo, name, email, permission label and, when
 * editing is allowed, edit and remove buttons. The caller passes a weight for each column, so
 * several rows built with the same weights line up as columns. The helper cells are declared on
 * RowScope, so they can only be called inside a Row. The action buttons do nothing themselves and
 * only forward clicks to the caller's callbacks.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.editor_text
import zalnenex.app.generated.resources.owner_text
import zalnenex.app.generated.resources.viewer_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersPermission

/**
 * The photo cell here is always given a non-null URL, so it takes its image-loading branch rather
 * than the placeholder icon. Each column carries its own test tag so UI tests can find it.
 */
@Composable
fun TelemedicineMemberTableView(
    modifier: Modifier = Modifier,
    memberItem: TelemedicineMembersItem,
    canEdit: Boolean,
    photoColumnWeight: Float,
    nameColumnWeight: Float,
    emailColumnWeight: Float,
    permissionColumnWeight: Float,
    actionsColumnWeight: Float,
    onEditMemberRequest: () -> Unit,
    onRemoveMemberRequest: () -> Unit,
) {

    // Holds the width that the enclosing BoxWithConstraints allows; it starts at zero until the
    // box first measures.
    var totalWidth by remember { mutableStateOf(0.dp) }
    val isLargeScreen by remember { mutableStateOf(totalWidth >= 850.dp) }

    BoxWithConstraints {
        // Copies the box's maximum width into the remembered state each time this content runs.
        totalWidth = maxWidth
        Row(
            modifier.padding(8.dp)
                .testTag("telemedicineMembersTable"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            //photos
            TableContentPhotoCell(
                modifier = Modifier.weight(photoColumnWeight).testTag("telemedicinePhotoColumn"),
                logoUrl = "https://media.example/uploads/telemedicine-photo.jpg"
            )

            //name
            TableContentTextCell(
                modifier = Modifier.weight(nameColumnWeight).testTag("telemedicineNameColumn"),
                text = memberItem.memberName,
                textStyle = MaterialTheme.typography.bodyMedium
            )

            //email
            TableContentTextCell(
                modifier = Modifier.weight(emailColumnWeight).testTag("telemedicineEmailColumn"),
                text = memberItem.memberEmail,
                textStyle = MaterialTheme.typography.bodyMedium
            )

            //permission
            val permissionText = when (memberItem.memberPermission) {
                // The when is used as an expression, so every permission value needs a branch that
                // maps it to a localized label.
                TelemedicineMembersPermission.VIEW -> stringResource(Res.string.viewer_text)
                TelemedicineMembersPermission.EDIT -> stringResource(Res.string.editor_text)
                TelemedicineMembersPermission.OWNER -> stringResource(Res.string.owner_text)
            }
            TableContentTextCell(
                modifier = Modifier.weight(permissionColumnWeight).testTag("telemedicinePermissionColumn"),
                text = permissionText,
                textStyle = MaterialTheme.typography.bodyMedium
            )

            //actions
            AnimatedVisibility(
                modifier = Modifier.weight(actionsColumnWeight),
                visible = canEdit
            ) {
                // Shown and hidden with AnimatedVisibility's default enter and exit animations
                // whenever canEdit changes, instead of appearing or vanishing at once.
                TableContentActionsCell(
                    onEditMemberRequest = onEditMemberRequest,
                    onRemoveMemberRequest = onRemoveMemberRequest
                )
            }
        }
    }
}

/**
 * Centres the text with 8.dp of padding around it. By default it cuts the text to two lines and
 * ends it with an ellipsis, so a long name or email cannot make the row taller.
 */
@Composable
fun RowScope.TableContentTextCell(
    modifier: Modifier,
    text: String,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    maxLines: Int = 2
) {
    Text(
        text = text,
        modifier = modifier.padding(8.dp),
        textAlign = TextAlign.Center,
        overflow = overflow,
        maxLines = maxLines,
        style = textStyle
    )
}

/**
 * With a non-null URL, it loads the image through the LocalImageLoader composition local, which
 * currentOrThrow makes throw if no loader was provided. The image shows a spinner while loading,
 * fades in, is cropped to fill an iconSize square and clipped to a circle. A null URL shows a
 * generic person icon of the same size instead.
 */
@Composable
fun RowScope.TableContentPhotoCell(
    modifier: Modifier,
    logoUrl: String?,
    iconSize: Dp = 68.dp
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        if (logoUrl != null) {
            SubcomposeAsyncImage(
                contentDescription = null,
                model = ImageRequest.Builder(LocalPlatformContext.current).data(logoUrl)
                    .crossfade(true).build(),
                imageLoader = LocalImageLoader.currentOrThrow,
                modifier = Modifier.size(iconSize).clip(CircleShape),
                loading = { CircularProgressIndicator() },
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Default.Person, null, Modifier.size(iconSize))
        }
    }
}

/**
 * Lays out the edit and remove buttons in that order, pushed to the row's end with 8.dp between
 * them. Only the edit button has a test tag.
 */
@Composable
fun RowScope.TableContentActionsCell(
    modifier: Modifier = Modifier,
    onEditMemberRequest: () -> Unit,
    onRemoveMemberRequest: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {

        IconButton(
            modifier = Modifier.testTag("tableContentActionsCell"),
            onClick = onEditMemberRequest,
            content = { Icon(Icons.Default.Edit, "Edit Member") }
        )

        Spacer(Modifier.width(8.dp))

        IconButton(
            onClick = onRemoveMemberRequest,
            content = { Icon(Icons.Default.Delete, "Remove Member") }
        )
    }
}
