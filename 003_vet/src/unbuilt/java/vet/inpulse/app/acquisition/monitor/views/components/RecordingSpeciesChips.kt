/*
 * Lists the species offered as recording chips, each pairing a localized title resource with an
 * icon supplier. Dog, cat and horse have their own icons, and OTHER covers the rest with a
 * question mark.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.ui.graphics.vector.ImageVector
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Cat
import compose.icons.fontawesomeicons.solid.Dog
import compose.icons.fontawesomeicons.solid.Horse
import compose.icons.fontawesomeicons.solid.Question
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.species_cat
import zalnenex.app.generated.resources.species_dog
import zalnenex.app.generated.resources.species_horse
import zalnenex.app.generated.resources.species_other
import org.jetbrains.compose.resources.StringResource

/**
 * The icon is a lambda, so each vector is looked up only when a chip calls it, not when the enum
 * is initialized.
 */
enum class RecordingSpeciesChips(val title: StringResource, val icon: () -> ImageVector) {
    DOG(title = Res.string.species_dog, icon = { FontAwesomeIcons.Solid.Dog }),
    CAT(title = Res.string.species_cat, icon = { FontAwesomeIcons.Solid.Cat }),
    HORSE(title = Res.string.species_horse, icon = { FontAwesomeIcons.Solid.Horse }),
    OTHER(title = Res.string.species_other, icon = { FontAwesomeIcons.Solid.Question })
}
