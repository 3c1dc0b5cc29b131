/*
 * Lists the fields owners can be sorted by, each with a string resource for its title, with NAME
 * as the default.
 */
package vet.inpulse.app.registration.viewModels.owners

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.phone_text

import org.jetbrains.compose.resources.StringResource

enum class OwnerSorter(val title: StringResource) {
    NAME(Res.string.name_text),
    EMAIL(Res.string.email_text),
    PHONE(Res.string.phone_text);

    companion object {
        val default = NAME
    }
}
