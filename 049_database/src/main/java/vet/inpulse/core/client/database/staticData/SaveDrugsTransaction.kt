/*
 * Upserts drugs one at a time with an existence query per id, and opens no transaction itself, so
 * a caller such as saveDrugsWithContext makes it all-or-nothing.
 */
package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toDbEntity
import vet.inpulse.core.models.model.Drug

// Updates drugs that already exist and inserts the rest.
internal fun StaticDataDBConnectorImpl.saveDrugsTransaction(list: List<Drug>) {
  list.forEach { item ->
    when (queries.drugExists(item.id).executeAsOneOrNull()) {
      // A null lookup means no row has this id, so the whole entity is inserted.
      null -> item.toDbEntity().let { queries.insertDrug(it) }
      else -> {
        // The dosage unit is stored as its toString text.
        queries.updateDrug(
          pt = item.namePT,
          variantsPt = item.variantsPT,
          en = item.nameEN,
          variantsEn = item.variantsEN,
          es = item.nameES,
          variantsEs = item.variantsES,
          active = item.isActive,
          classification = item.classificationIds,
          suggestedDosageUnit = item.suggestedDosageUnit.toString(),
          id = item.id,
        )
      }
    }
  }
}
