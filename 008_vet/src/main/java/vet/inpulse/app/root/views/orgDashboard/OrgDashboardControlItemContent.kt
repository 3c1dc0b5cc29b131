/*
 * Renders the organization header of a dashboard list item: an optional notice for non-admins, the
 * logo with upload progress, the logo action buttons, the organization's names and document, and
 * an overdue-payment banner. Every input arrives through the constructor and is read while invoke
 * composes, so the caller builds an instance with current values and calls invoke inside a lazy
 * list item. Clicks are not handled here; they go back to the caller through the supplied lambdas.
 * The delete button's visibility comes from a MutableState, so changing its value recomposes the
 * button row without building a new instance.
 */
package vet.inpulse.app.root.views.orgDashboard

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.change
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.must_be_admin_view_org_info
import zalnenex.app.generated.resources.payment_overdue_alert_description
import zalnenex.app.generated.resources.payment_overdue_alert_title
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.LogoState

/**
 * isAdmin has three states: true shows the change button, false shows the admin-only notice, and
 * null (role unknown) shows neither.
 */
@Suppress("LongMethod", "LongParameterList")
class OrgDashboardControlItemContent constructor(
    private val isAdmin: Boolean?,
    private val isLoading: Boolean,
    private val organizationName: String,
    private val legalName: String,
    private val document: String,
    private val isOverdue: Boolean,
    private val onImageClick: () -> Unit,
    private val logoState: LogoState,
    private val logoUploadingPercentage: Float?,
    private val onChangeLogoRequest: () -> Unit,
    private val showDeleteButtonState: MutableState<Boolean>,
    private val onDeleteLogoRequest: () -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke() = Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {

        // Only an explicit non-admin sees the notice; an unknown role shows nothing
        when {
            isAdmin == false -> {

                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    Arrangement.spacedBy(8.dp),
                    Alignment.CenterVertically
                ) {

                    Icon(
                        Icons.Default.Info,
                        null,
                        Modifier.size(20.dp)
                    )

                    Text(
                        stringResource(Res.string.must_be_admin_view_org_info),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }

        // The transition runs whenever isLoading flips, but the content lambda ignores the target
        // state, so both states draw the image from the current logo values.
        AnimatedContent(
            targetState = isLoading
        ) {

            OrgDashboardControlImageContent(
                image = onImageClick,
                logoState = logoState,
                logoUploadingPercentage = logoUploadingPercentage
            )
        }

        Row(
            Modifier.fillMaxWidth(),
            Arrangement.Center,
            Alignment.CenterVertically
        ) {

            when {
                // The value of this when is discarded; the false and null branches emit nothing,
                // so the button exists only when isAdmin is exactly true.
                isAdmin != true -> null

                else -> Button(
                    onClick = onChangeLogoRequest,
                    modifier = Modifier.padding(start = 8.dp)
                ) {

                    Text(stringResource(Res.string.change))
                }
            }

            // This is not gated by isAdmin. Reading showDeleteButtonState.value here subscribes
            // the composition to it, so setting the state fades the button in or out, expanding
            // horizontally inside the Row.
            AnimatedVisibility(
                visible = showDeleteButtonState.value,
            ) {

                Button(
                    onClick = onDeleteLogoRequest,
                    modifier = Modifier.padding(start = 8.dp)
                ) {

                    Text(stringResource(Res.string.delete))
                }
            }
        }

        Text(
            text = organizationName,
            style = MaterialTheme.typography.titleMedium
        )

        // isNotBlank hides empty and whitespace-only values, so a legal name of "  " takes no line
        // and adds no extra 8dp gap.
        if (legalName.isNotBlank()) {

            Text(
                text = legalName,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        if (document.isNotBlank()) {

            Text(
                text = document,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Inside the Column, the banner fades in and expands vertically when isOverdue becomes
        // true, and reverses when it becomes false.
        AnimatedVisibility(
            visible = isOverdue,
        ) {

            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    Icon(
                        Icons.Default.Warning,
                        null
                    )

                    Spacer(Modifier.width(16.dp))

                    Column {

                        Text(
                            text = stringResource(Res.string.payment_overdue_alert_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )

                        Spacer(Modifier.height(4.dp))

                        Text(
                            text = stringResource(Res.string.payment_overdue_alert_description),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        // The Column's spacedBy also applies before this spacer, so the space under the last
        // visible child is 8dp + 16dp = 24dp.
        Spacer(Modifier.height(16.dp))
    }
}
