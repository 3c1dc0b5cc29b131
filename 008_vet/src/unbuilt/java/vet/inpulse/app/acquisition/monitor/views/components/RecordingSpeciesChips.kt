/*
 * Pairs each recording species with a localized title resource and an icon, in a fixed order of
 * four entries with OTHER last under a question-mark icon.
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
 * The icon is a function rather than a stored value, so each ImageVector is looked up only when a
 * caller invokes it, not when the enum is initialized.
 */
enum class RecordingSpeciesChips(val title: StringResource, val icon: () -> ImageVector) {
    DOG(Res.string.species_dog, icon = { FontAwesomeIcons.Solid.Dog }),
    CAT(Res.string.species_cat, icon = { FontAwesomeIcons.Solid.Cat }),
    HORSE(Res.string.species_horse, icon = { FontAwesomeIcons.Solid.Horse }),
    OTHER(Res.string.species_other, icon = { FontAwesomeIcons.Solid.Question })
}
