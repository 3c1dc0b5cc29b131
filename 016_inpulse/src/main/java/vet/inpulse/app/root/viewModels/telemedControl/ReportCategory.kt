/*
 * Maps each report category to the string resource that is shown as its label.
 */
package vet.inpulse.app.root.viewModels.telemedControl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.clinic
import zalnenex.app.generated.resources.summary
import org.jetbrains.compose.resources.StringResource

enum class ReportCategory(val displayName: StringResource) {
    CARDIOLOGIST(Res.string.cardiologist),
    CLINIC(Res.string.clinic),
    SUMMARY(Res.string.summary)
}
