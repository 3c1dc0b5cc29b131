/*
 * Enumerates the canceled, open and all filter options, each paired with the string resource that
 * supplies its title.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.open_text
import org.jetbrains.compose.resources.StringResource

enum class TelemedicineCanceledFilter(val title: StringResource) {
    CANCELED(title = Res.string.canceled_text),
    OPEN(title = Res.string.open_text),
    ALL(title = Res.string.all)
}
