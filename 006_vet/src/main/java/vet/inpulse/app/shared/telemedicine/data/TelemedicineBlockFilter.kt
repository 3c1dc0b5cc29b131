/*
 * Three filter choices for blocked state, each carrying the string resource that is shown as its
 * title.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.blocked
import zalnenex.app.generated.resources.unblocked

import org.jetbrains.compose.resources.StringResource

enum class TelemedicineBlockFilter(val title: StringResource) {
    /**
     * ALL uses the same all string resource as the canceled filter's ALL entry.
     */
    BLOCKED(Res.string.blocked), UNBLOCKED(Res.string.unblocked), ALL(Res.string.all)
}
