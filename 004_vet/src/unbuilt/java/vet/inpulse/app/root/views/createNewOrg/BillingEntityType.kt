/*
 * Defines the billing entity kinds, each tied to a Compose string resource as its display label.
 */
package vet.inpulse.app.root.views.createNewOrg

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.entity_legal
import zalnenex.app.generated.resources.entity_physical
import zalnenex.app.generated.resources.unknown_text
import org.jetbrains.compose.resources.StringResource

enum class BillingEntityType(val label: StringResource) {
    /**
     * NONE uses the generic unknown text rather than an entity-specific label.
     */
    NONE(Res.string.unknown_text),
    PHYSICAL(Res.string.entity_physical),
    LEGAL(Res.string.entity_legal);
}
