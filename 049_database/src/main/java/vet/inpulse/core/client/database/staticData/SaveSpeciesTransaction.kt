/*
 * For each species, an existence lookup by id picks insert or update; it must run inside a
 * caller's transaction to be all-or-nothing.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toDbEntity
import vet.inpulse.core.models.model.Species

// Updates species that already exist and inserts the rest.
internal fun StaticDataDBConnectorImpl.saveSpeciesTransaction(list: List<Species>) {
  list.forEach { item ->
    when (queries.speciesExists(item.id).executeAsOneOrNull()) {
      null -> item.toDbEntity().let { queries.insertSpecies(it) }
      else -> {
        // Only the three names and the active flag are updated, keyed by id.
        queries.updateSpecies(
          pt = item.pt,
          en = item.en,
          es = item.es,
          active = item.active,
          id = item.id,
        )
      }
    }
  }
}
