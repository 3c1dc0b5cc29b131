/*
 * Lists the choices for filtering telemedicine items by cancellation, and gives each choice a
 * label resource.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.open_text

import org.jetbrains.compose.resources.StringResource

/**
 * ALL sits beside CANCELED and OPEN as a third choice, so there are three ordinals, 0 to 2.
 */
enum class TelemedicineCanceledFilter(val title: StringResource) {
    CANCELED(Res.string.canceled_text),
    OPEN(Res.string.open_text),
    ALL(Res.string.all),
}
