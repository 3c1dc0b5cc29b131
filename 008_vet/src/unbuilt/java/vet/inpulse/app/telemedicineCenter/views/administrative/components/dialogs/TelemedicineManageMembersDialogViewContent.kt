/*
 * Renders the body of a dialog for managing telemedicine members in one of two modes chosen by
 * isNewMember: an invitation form that collects an email and passes it to onSendEmailRequest, or a
 * read-only profile of memberToEdit followed by a permission picker. The caller owns the
 * MutableState holders for height, email, permission and dialog size. This composable reads all of
 * them and writes only email, so any change the caller makes triggers recomposition. A top bar
 * with a close icon and actions stays fixed, while the body below it scrolls with scrollState and
 * has a scrollbar overlaid on its right edge.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative.components.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.send_an_invitation_to
import zalnenex.app.generated.resources.user_permission

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersItem
import vet.inpulse.app.telemedicineCenter.views.administrative.TelemedicineMembersPermission

/**
 * dialogWidth and dialogHeight are used only to pick the permission layout, and memberToEdit is
 * read only when isNewMember is false.
 */
@Composable
fun TelemedicineManageMembersDialogViewContent(
    modifier: Modifier,
    height: MutableState<Dp>,
    onDismissRequest: () -> Unit,
    isNewMember: Boolean,
    onChangePermission: (TelemedicineMembersPermission) -> Unit,
    permission: MutableState<TelemedicineMembersPermission>,
    scrollState: ScrollState,
    scrollBar: InpVerticalScrollBar,
    onSendEmailRequest: (String) -> Unit,
    memberToEdit: TelemedicineMembersItem?,
    email: MutableState<String>,
    dialogWidth: MutableState<Dp>,
    dialogHeight: MutableState<Dp>,
) {
    // Reading height.value here makes the whole column resize whenever the caller updates it. The
    // clip comes before the background so the surface colour follows the rounded medium shape.
    Column(
        modifier = modifier
            .height(height.value)
            .clip(shape = MaterialTheme.shapes.medium)
            .background(color = MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The top bar is outside the scrolling column, so the title, close icon and actions stay
        // visible while the body scrolls.
        TopAppBar(
            title = { TelemedicineManageMembersTitle() },
            navigationIcon = {
                ManageMembersNavigationIcon(
                    onDismissRequest = onDismissRequest
                )
            },
            actions = {
                ManageMembersActions(
                    isNewMember = isNewMember,
                    onChangePermission = onChangePermission,
                    permission = permission,
                )
            }
        )

        // The Box stacks the scrollbar on top of the scrolling column instead of placing it beside
        // the column.
        Box(
            contentAlignment = Alignment.TopStart,
        ) {
            // The padding comes after verticalScroll, so it is part of the scrolled content and
            // moves with it.
            Column(
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (isNewMember) {
                    Text(
                        stringResource(Res.string.send_an_invitation_to),
                        style = MaterialTheme.typography.labelLarge
                    )

                    // Each keystroke is written straight into the caller's email state, which is
                    // then read back as value on the next recomposition.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = email.value,
                        label = stringResource(Res.string.email_text),
                        keyboardOptions = KeyboardOptions(),
                        onValueChange = remember { { email.value = it } }
                    )
                    // The click lambda is remembered with onSendEmailRequest as its key, so
                    // passing a new callback rebuilds it. It reads email.value at click time
                    // rather than capturing it.
                    TextButton(
                        onClick = remember(onSendEmailRequest) {
                            {
                                // Only a zero-length string is rejected. An input of "  " has
                                // length 2, so it passes this check and is sent.
                                if (email.value.isNotEmpty()) {
                                    onSendEmailRequest(email.value)
                                }
                            }
                        },
                        modifier = Modifier.align(Alignment.End),
                        content = {
                            TelemedicineManageMembersSendLabel()
                        }
                    )
                } else {
                    // The 78dp icon sets the avatar's size. The icon has a null
                    // contentDescription, so screen readers treat it as decorative.
                    Box(
                        modifier = Modifier
                            .shadow(elevation = 4.dp, shape = CircleShape)
                            .clip(CircleShape)
                            .background(color = MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(78.dp)
                        )
                    }

                    // If memberToEdit is null, both the name and the email lines show empty text
                    // instead of failing.
                    Text(
                        text = memberToEdit?.memberName ?: "",
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = memberToEdit?.memberEmail ?: "",
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // This spacer adds to the column's 8dp spacedBy gap on each side, so the email
                    // and the permission label end up 24dp apart.
                    Spacer(modifier = Modifier.height(8.dp))

                    Text(
                        stringResource(Res.string.user_permission),
                        style = MaterialTheme.typography.labelLarge
                    )

                    // The wide layout is used only when the dialog is at least 610dp in both dimensions
                    val showHorizontalOptions =
                        dialogWidth.value >= 610.dp && dialogHeight.value >= 610.dp

                    // The two visibility conditions are complementary, so only one layout is shown
                    // once animations finish. For example, a 700 by 600dp dialog gets the narrow
                    // layout because its height is below 610dp.
                    AnimatedVisibility(visible = showHorizontalOptions) {
                        WidePermissionOptions(permission)
                    }

                    AnimatedVisibility(visible = !showHorizontalOptions) {
                        NarrowPermissionOptions(permission)
                    }

                }
            }
            // The scrollbar is aligned to CenterEnd within the Box, so it overlays the right edge
            // of the scrolling content.
            InpScrollbarView(
                scrollBar = scrollBar,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}
