package vet.inpulse.core.client.database.staticData

import vet.inpulse.core.client.database.application.converters.toDbEntity
import vet.inpulse.core.models.model.Drug

// Updates drugs that already exist and inserts the rest.
internal fun StaticDataDBConnectorImpl.saveDrugsTransaction(list: List<Drug>) {
  list.forEach { item ->
    when (queries.drugExists(item.id).executeAsOneOrNull()) {
      // An id with no row found is inserted; any row found, whatever its value, means update.
      null -> item.toDbEntity().let { queries.insertDrug(it) }
      else -> {
        queries.updateDrug(
          namePT = item.namePT,
          variantsPT = item.variantsPT,
          nameEN = item.nameEN,
          variantsEN = item.variantsEN,
          nameES = item.nameES,
          variantsES = item.variantsES,
          active = item.isActive,
          classifications = item.classificationIds,
          suggestedDosageUnit = item.suggestedDosageUnit.toString(),
          id = item.id,
        )
      }
    }
  }
}
