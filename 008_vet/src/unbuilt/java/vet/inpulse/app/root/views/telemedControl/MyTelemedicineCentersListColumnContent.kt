/*
 * Renders a list of telemedicine centers as clickable settings rows in a column, and hands each
 * row's id and name to the caller's click handler.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.uuid.Uuid
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

/**
 * Column contents for the "my telemedicine centers" list: one row per center, separated by
 * dividers. Rendering stops at the first null entry.
 */
internal class MyTelemedicineCentersListColumnContent(
    private val telemedicineGroups: List<IncloudTelemedicineCenterDTO?>,
    private val onClick: (id: Uuid, name: String) -> Unit,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // forEachIndexed is inline, so the return below leaves invoke itself rather than just the
        // lambda, which skips every entry after the null.
        telemedicineGroups.forEachIndexed { index, group ->
            if (group == null) return
            SettingsSectionItemView(
                item = group.name.toAnnotatedString(),
                onClick =
                    remember(onClick, group) {
                        { onClick(group.id, group.name) }
                    },
                content = { TelemedicineCenterItemContent(group) },
            )
            // Comparing with lastIndex leaves out a divider after the final row, so three centers
            // get dividers only after indices 0 and 1.
            if (index < telemedicineGroups.lastIndex) HorizontalDivider()
        }
    }
}
