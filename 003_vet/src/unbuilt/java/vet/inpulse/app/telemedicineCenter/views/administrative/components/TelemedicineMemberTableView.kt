/*
 * Draws one row of a telemedicine members table in Compose: a round photo, the member's name and
 * email, a localized permission label, and optional edit and remove buttons. The main function
 * lays the cells out in a Row, and each column gets its width from the weight the caller passes
 * in. The cell composables are RowScope extensions, so they can only be called inside a row, and
 * they take their weighted modifiers from the caller. The buttons only forward clicks to the
 * caller's callbacks, and nothing here changes the member.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
 * Weights are relative shares of the row width left after padding. For example, weights of 1, 2,
 * 3, 1 and 1 give the email column 3/8 of that width. canEdit only decides whether the action
 * buttons are shown.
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
    var totalWidth by remember { mutableStateOf(0.dp) }
    val isLargeScreen by remember {
        mutableStateOf(
            totalWidth >= 850.dp
        )
    }

    // BoxWithConstraints makes maxWidth available here, which is the largest width the parent
    // allows for this row.
    BoxWithConstraints {
        // Keep track of the available width of the table row
        totalWidth = maxWidth
        // The caller's modifier comes first, so the 8.dp padding sits inside whatever size or
        // background the caller sets. The test tag lets UI tests find the row.
        Row(
            modifier = modifier.padding(8.dp).testTag("telemedicineMembersTable"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The photo cell shows the loaded image for a non-null string and a placeholder icon
            // for null.
            TableContentPhotoCell(
                modifier = Modifier.weight(photoColumnWeight)
                    .testTag("telemedicinePhotoColumn"),
                logoUrl = "https://media.example/uploads/member-photo.jpg",
            )
            TableContentTextCell(
                modifier = Modifier.weight(nameColumnWeight)
                    .testTag("telemedicineNameColumn"),
                text = memberItem.memberName,
                textStyle = MaterialTheme.typography.bodyMedium
            )
            TableContentTextCell(
                modifier = Modifier.weight(emailColumnWeight)
                    .testTag("telemedicineEmailColumn"),
                text = memberItem.memberEmail,
                textStyle = MaterialTheme.typography.bodyMedium
            )
            // This when is used as a value, so it must cover every permission. A new permission
            // value needs its own branch and localized label here.
            TableContentTextCell(
                modifier = Modifier.weight(permissionColumnWeight)
                    .testTag("telemedicinePermissionColumn"),
                text = when (memberItem.memberPermission) {
                    TelemedicineMembersPermission.VIEW -> stringResource(Res.string.viewer_text)
                    TelemedicineMembersPermission.EDIT -> stringResource(Res.string.editor_text)
                    TelemedicineMembersPermission.OWNER -> stringResource(Res.string.owner_text)
                },
                textStyle = MaterialTheme.typography.bodyMedium,
            )
            // The weight goes on the AnimatedVisibility wrapper, not on the actions cell. The
            // wrapper keeps the column's weighted slot while the buttons animate in and out when
            // canEdit changes.
            AnimatedVisibility(
                modifier = Modifier.weight(actionsColumnWeight),
                visible = canEdit
            ) {
                TableContentActionsCell(
                    modifier = Modifier.fillMaxWidth(),
                    onEditMemberRequest = onEditMemberRequest,
                    onRemoveMemberRequest = onRemoveMemberRequest,
                )
            }
        }
    }
}

/**
 * The text is centered with 8.dp padding inside its weighted width. By default it is cut to two
 * lines with an ellipsis, so a long name or email cannot make the row taller than two lines of
 * text.
 */
@Composable
fun RowScope.TableContentTextCell(
    modifier: Modifier,
    text: String,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    maxLines: Int = 2,
) {
    Text(
        modifier = modifier.padding(8.dp),
        text = text,
        textAlign = TextAlign.Center,
        overflow = overflow,
        maxLines = maxLines,
        style = textStyle
    )
}

/**
 * A null logoUrl shows a Person icon at iconSize. Any other value is loaded asynchronously and
 * shown as a circle cropped to the same square size, which is 68.dp by default.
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
            // The request uses the platform context from the composition and turns on a crossfade
            // from the loading state to the image.
            val imageRequest = ImageRequest.Builder(LocalPlatformContext.current).data(logoUrl)
                .crossfade(true)
                .build()
            // currentOrThrow throws if no image loader has been provided higher in the
            // composition, so this cell needs an ancestor that supplies LocalImageLoader. While
            // loading, a spinner fills 80% of the image slot.
            SubcomposeAsyncImage(
                model = imageRequest,
                contentDescription = null,
                imageLoader = LocalImageLoader.currentOrThrow,
                loading = {
                    CircularProgressIndicator(
                        modifier = Modifier.fillMaxSize(0.8f)
                    )
                },
                modifier = Modifier.size(iconSize)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.size(iconSize)
            )
        }
    }
}

/**
 * Both buttons sit at the end of the cell, edit first and delete second. Only the edit button has
 * a test tag. The icons have no content description.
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
            onClick = onEditMemberRequest
        ) {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null
            )
        }
        // This adds a fixed 8.dp gap between the two buttons, on top of the touch area each
        // IconButton already reserves.
        Spacer(modifier = Modifier.width(8.dp))
        IconButton(
            onClick = onRemoveMemberRequest
        ) {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null
            )
        }
    }
}
