/*
 * Maps a lazy list index to a content type by applying contentType to the species at that index,
 * so index 2 yields contentType(items[2]).
 */
package vet.inpulse.app.registration.views.patient

import vet.inpulse.core.models.model.Species

internal class SpeciesListItemsContentType(
	private val contentType: (Species) -> Any?,
	private val items: List<Species>,
): (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
