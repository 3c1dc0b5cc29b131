/*
 * Pairs each recording species option with a string resource for its label and an icon supplier,
 * so a chip row can walk the entries in declaration order and draw one title and icon for each.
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
 * icon is a function, not an ImageVector, so the FontAwesomeIcons vector is only read when a
 * caller invokes it.
 */
enum class RecordingSpeciesChips(val title: StringResource, val icon: () -> ImageVector) {
    DOG(title = Res.string.species_dog, icon = { FontAwesomeIcons.Solid.Dog }),
    CAT(title = Res.string.species_cat, icon = { FontAwesomeIcons.Solid.Cat }),
    HORSE(title = Res.string.species_horse, icon = { FontAwesomeIcons.Solid.Horse }),
    /**
     * Species without their own entry fall back to OTHER and the question-mark icon.
     */
    OTHER(title = Res.string.species_other, icon = { FontAwesomeIcons.Solid.Question }),
}
