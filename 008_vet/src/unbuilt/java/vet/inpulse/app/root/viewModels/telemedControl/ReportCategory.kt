/*
 * Lists the report categories, each paired with the string resource used as its label.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.clinic
import zalnenex.app.generated.resources.summary
import org.jetbrains.compose.resources.StringResource

enum class ReportCategory(
    private val displayName: StringResource,
) {
    CARDIOLOGIST(Res.string.cardiologist),
    CLINIC(Res.string.clinic),
    SUMMARY(Res.string.summary),
    ;

    /**
     * Returns the resource itself, not text; callers still resolve it, for example with
     * stringResource.
     */
    fun getDisplayName() = displayName
}
