/*
 * Supplies a header item for a lazy list. The class implements the composable extension-function
 * type `LazyItemScope.() -> Unit`, so an instance can be passed wherever such item content is
 * expected. When Compose calls it, it picks localized text for the selected report category. Text
 * is resolved through `stringResource`.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist_reports_title
import zalnenex.app.generated.resources.clinic_reports_title
import zalnenex.app.generated.resources.summary_reports_description
import zalnenex.app.generated.resources.summary_reports_title

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.root.viewModels.telemedControl.ReportCategory

// List header describing the currently selected report category; shows nothing when none is selected.
internal class TelemedicineReportsListViewCategoryItem(
    private val selectedCategory: ReportCategory?
) : @Composable LazyItemScope.() -> Unit {
    /**
     * This is the function type's `invoke`: the `LazyItemScope` receiver arrives as the `scope`
     * parameter, and the output depends only on `selectedCategory`.
     */
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The padded Column is emitted for every category, so even a null selection leaves a 16dp
        // empty gap in the list.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(top = 16.dp)
        ) {
            // `selectedCategory` is nullable, so the `else` branch covers null and any category
            // without a header, drawing no content.
            when (selectedCategory) {
                // Cardiologist and clinic headers are a single `titleMedium` line with no
                // description.
                ReportCategory.CARDIOLOGIST -> {
                    Text(
                        text = stringResource(Res.string.cardiologist_reports_title),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                ReportCategory.CLINIC -> {
                    Text(
                        text = stringResource(Res.string.clinic_reports_title),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                ReportCategory.SUMMARY -> {
                    // Only the summary category adds a description, placed 4dp below its title.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = stringResource(Res.string.summary_reports_title),
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The `onSurfaceVariant` colour and smaller body style mark this line as
                        // secondary to the title above.
                        Text(
                            text = stringResource(Res.string.summary_reports_description),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                else -> Unit
            }
        }
    }
}
