/*
 * Lists the fields a patient list can be sorted by, each paired with a string resource used as its
 * display title, with NAME held in the companion as the default choice.
 */
package vet.inpulse.app.registration.viewModels.patients

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.breed_text
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.name_text
import zalnenex.app.generated.resources.owner_text
import org.jetbrains.compose.resources.StringResource

enum class PatientSorter(val title: StringResource) {
    DATE(Res.string.date),
    NAME(Res.string.name_text),
    OWNER_NAME(Res.string.owner_text),
    BREED(Res.string.breed_text);

    companion object {
        val default = NAME
    }
}
