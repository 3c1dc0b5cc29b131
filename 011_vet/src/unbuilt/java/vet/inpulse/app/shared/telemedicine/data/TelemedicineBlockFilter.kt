/*
 * Enumerates the blocked, unblocked and all filter options, each paired with the string resource
 * used as its title.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.blocked
import zalnenex.app.generated.resources.unblocked
import org.jetbrains.compose.resources.StringResource

enum class TelemedicineBlockFilter(val title: StringResource) {
    BLOCKED(title = Res.string.blocked),
    UNBLOCKED(title = Res.string.unblocked),
    ALL(title = Res.string.all)
}
