/*
 * Enumerates three sort keys, each carrying a Compose StringResource that supplies its displayed
 * title, with NAME exposed as the shared default choice.
 */
package vet.inpulse.app.registration.viewModels.veterinarians

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.crmv_text
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.name_text

import org.jetbrains.compose.resources.StringResource

enum class VeterinarianSorter(val title: StringResource) {
    NAME(title = Res.string.name_text),
    EMAIL(title = Res.string.email_text),
    CRMV(title = Res.string.crmv_text);

    companion object {
        /**
         * A single shared constant fixed to NAME, so every reference to default yields that same
         * entry.
         */
        val default = NAME
    }
}
