/*
 * Three filter choices for canceled versus open items, each paired with the string resource that
 * is shown as its title.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.open_text

import org.jetbrains.compose.resources.StringResource

enum class TelemedicineCanceledFilter(val title: StringResource) {
    /**
     * ALL reuses the shared all string resource rather than a canceled-specific one.
     */
    CANCELED(Res.string.canceled_text), OPEN(Res.string.open_text), ALL(Res.string.all)
}
