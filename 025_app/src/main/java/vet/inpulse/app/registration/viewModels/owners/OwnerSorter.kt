/*
 * Lists the keys the owner list can be sorted by, each with the string resource shown as its
 * label.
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
        /**
         * OwnerListViewModel reads this when it builds its adapter, so it sets the key the owner
         * list starts sorted by.
         */
        val default: OwnerSorter = NAME
    }
}
