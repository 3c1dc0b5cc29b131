/*
 * Lists the billing entity kinds a new organization can take, each paired with the string resource
 * shown as its label.
 */
package vet.inpulse.app.root.views.createNewOrg

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.entity_legal
import zalnenex.app.generated.resources.entity_physical
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.StringResource

enum class BillingEntityType(val label: StringResource) {
    /**
     * NONE reuses the generic unknown text as its label.
     */
    NONE(Res.string.unknown_text),
    PHYSICAL(Res.string.entity_physical),
    LEGAL(Res.string.entity_legal)
}
