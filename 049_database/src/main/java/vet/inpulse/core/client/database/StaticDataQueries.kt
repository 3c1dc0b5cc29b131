/*
 * Gives typed read and write access to reference tables for species, breeds, drugs, drug
 * classifications, drug combinations and database version markers, all through one SqlDriver. Each
 * read returns a Query whose row mapper reads cursor columns by position and turns stored Long and
 * String values into model types with the per-table adapters. It then hands them to a caller
 * lambda or to an entity constructor. Each write binds its arguments through the same adapters'
 * encode, runs the statement, and then calls notifyQueries with table names. Any Query listening
 * under one of those names is told to re-run, which keeps observers in step with the tables.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import vet.inpulse.core.models.model.DbVersionType

/**
 * The adapters are the only conversion point between column storage types and model types, so
 * reads (decode) and writes (encode) of a column must use the same adapter. Swapping one changes
 * both directions at once. The driver comes from TransacterImpl and is shared by every query and
 * inner query class below.
 */
public class StaticDataQueries(
  driver: SqlDriver,
  private val SpeciesEntityAdapter: SpeciesEntity.Adapter,
  private val BreedEntityAdapter: BreedEntity.Adapter,
  private val DrugEntityAdapter: DrugEntity.Adapter,
  private val DrugClassificationEntityAdapter: DrugClassificationEntity.Adapter,
  private val DrugCombinationEntityAdapter: DrugCombinationEntity.Adapter,
  private val DbVersionAdapter: DbVersion.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index from SELECT *, so indices 0..4 must follow the table's column order.
   * Every column is unwrapped with !!, so a NULL in any of them throws while the row is being
   * mapped, not when the query is built. The Query listens under "SpeciesEntity", so it re-runs
   * after any write that emits that name.
   */
  public fun <T : Any> loadAllSpecies(mapper: (
    id: Int,
    pt: String,
    en: String,
    es: String,
    active: Boolean,
  ) -> T): Query<T> = Query(571526703, arrayOf("SpeciesEntity"), driver, "StaticData.sq",
      "loadAllSpecies", "SELECT * FROM SpeciesEntity") { cursor ->
    mapper(
      SpeciesEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!
    )
  }

  /**
   * Same query as the mapper overload, with the five decoded columns passed straight into
   * SpeciesEntity.
   */
  public fun loadAllSpecies(): Query<SpeciesEntity> = loadAllSpecies { id, pt, en, es, active ->
    SpeciesEntity(
      id,
      pt,
      en,
      es,
      active
    )
  }

  /**
   * Builds a LoadSpeciesQuery, so the id is bound every time the query runs. An id with no
   * matching row gives an empty result rather than an error here.
   */
  public fun <T : Any> loadSpecies(id: Int, mapper: (
    id: Int,
    pt: String,
    en: String,
    es: String,
    active: Boolean,
  ) -> T): Query<T> = LoadSpeciesQuery(id) { cursor ->
    mapper(
      SpeciesEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getBoolean(4)!!
    )
  }

  /**
   * The lambda names its first parameter id_ because id is already taken by the function
   * parameter.
   */
  public fun loadSpecies(id: Int): Query<SpeciesEntity> = loadSpecies(id) { id_, pt, en, es,
      active ->
    SpeciesEntity(
      id_,
      pt,
      en,
      es,
      active
    )
  }

  /**
   * Runs SELECT 1, so a present id yields one row holding 1 and an absent id yields no rows. For
   * example, id 3 stored gives [1] and id 99 missing gives [], so callers should test for a row,
   * not for a value. The !! only guards the literal 1.
   */
  public fun speciesExists(id: Int): Query<Long> = SpeciesExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same positional mapping as species, with seven columns. speciesId at index 1 has its own
   * adapter, separate from the id adapter at index 0.
   */
  public fun <T : Any> loadAllBreeds(mapper: (
    id: Int,
    speciesId: Int,
    pt: String,
    en: String,
    es: String,
    rawVariants: String,
    active: Boolean,
  ) -> T): Query<T> = Query(-2128978388, arrayOf("BreedEntity"), driver, "StaticData.sq",
      "loadAllBreeds", "SELECT * FROM BreedEntity") { cursor ->
    mapper(
      BreedEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      BreedEntityAdapter.speciesIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!
    )
  }

  public fun loadAllBreeds(): Query<BreedEntity> = loadAllBreeds { id, speciesId, pt, en, es,
      rawVariants, active ->
    BreedEntity(
      id,
      speciesId,
      pt,
      en,
      es,
      rawVariants,
      active
    )
  }

  /**
   * Filters on speciesId, binding it through speciesIdAdapter, and listens only under
   * "BreedEntity". It is therefore refreshed by breed writes and by updateSpecies, which also
   * emits that name.
   */
  public fun <T : Any> loadAllBreedsFromSpecies(speciesId: Int, mapper: (
    id: Int,
    speciesId: Int,
    pt: String,
    en: String,
    es: String,
    rawVariants: String,
    active: Boolean,
  ) -> T): Query<T> = LoadAllBreedsFromSpeciesQuery(speciesId) { cursor ->
    mapper(
      BreedEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      BreedEntityAdapter.speciesIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!
    )
  }

  public fun loadAllBreedsFromSpecies(speciesId: Int): Query<BreedEntity> =
      loadAllBreedsFromSpecies(speciesId) { id, speciesId_, pt, en, es, rawVariants, active ->
    BreedEntity(
      id,
      speciesId_,
      pt,
      en,
      es,
      rawVariants,
      active
    )
  }

  /**
   * The mapper's first parameter is called id_ so it does not shadow the id argument inside the
   * signature.
   */
  public fun <T : Any> loadBreed(id: Int, mapper: (
    id_: Int,
    speciesId: Int,
    pt: String,
    en: String,
    es: String,
    rawVariants: String,
    active: Boolean,
  ) -> T): Query<T> = LoadBreedQuery(id) { cursor ->
    mapper(
      BreedEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      BreedEntityAdapter.speciesIdAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getBoolean(6)!!
    )
  }

  /**
   * Builds BreedEntity from the single-row lookup. An unknown id gives an empty result.
   */
  public fun loadBreed(id: Int): Query<BreedEntity> = loadBreed(id) { id_, speciesId, pt, en, es,
      rawVariants, active ->
    BreedEntity(
      id_,
      speciesId,
      pt,
      en,
      es,
      rawVariants,
      active
    )
  }

  /**
   * Gives one row of 1 when the breed id exists and no rows otherwise, the same pattern as
   * speciesExists.
   */
  public fun breedExists(id: Int): Query<Long> = BreedExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The six language and variant columns (indices 1..6) are read without !!, so NULL reaches the
   * mapper as null. active, classification and suggestedDosageUnit are forced non-null.
   * classification is stored as one String and decoded into a List<Int> by classificationAdapter,
   * so its text format is whatever that adapter defines.
   */
  public fun <T : Any> loadAllDrugs(mapper: (
    id: Int,
    pt: String?,
    variantsPt: String?,
    en: String?,
    variantsEn: String?,
    es: String?,
    variantsEs: String?,
    active: Boolean,
    classification: List<Int>,
    suggestedDosageUnit: String,
  ) -> T): Query<T> = Query(903017094, arrayOf("DrugEntity"), driver, "StaticData.sq",
      "loadAllDrugs", "SELECT * FROM DrugEntity") { cursor ->
    mapper(
      DrugEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getBoolean(7)!!,
      DrugEntityAdapter.classificationAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9)!!
    )
  }

  public fun loadAllDrugs(): Query<DrugEntity> = loadAllDrugs { id, pt, variantsPt, en, variantsEn,
      es, variantsEs, active, classification, suggestedDosageUnit ->
    DrugEntity(
      id,
      pt,
      variantsPt,
      en,
      variantsEn,
      es,
      variantsEs,
      active,
      classification,
      suggestedDosageUnit
    )
  }

  /**
   * Gives one row of 1 when a drug with this id exists and no rows otherwise.
   */
  public fun drugExists(id: Int): Query<Long> = DrugExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Every name column may be NULL, so only the id is forced non-null.
   */
  public fun <T : Any> loadAllDrugClassifications(mapper: (
    id: Int,
    pt: String?,
    en: String?,
    es: String?,
  ) -> T): Query<T> = Query(991647232, arrayOf("DrugClassificationEntity"), driver,
      "StaticData.sq", "loadAllDrugClassifications",
      "SELECT * FROM DrugClassificationEntity") { cursor ->
    mapper(
      DrugClassificationEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)
    )
  }

  public fun loadAllDrugClassifications(): Query<DrugClassificationEntity> =
      loadAllDrugClassifications { id, pt, en, es ->
    DrugClassificationEntity(
      id,
      pt,
      en,
      es
    )
  }

  /**
   * Gives one row of 1 when the classification id exists and no rows otherwise.
   */
  public fun drugClassificationExists(id: Int): Query<Long> = DrugClassificationExistsQuery(id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * drugIds is kept in a single String column and expanded into List<Int> by drugIdsAdapter. name
   * may be NULL.
   */
  public fun <T : Any> loadAllDrugCombinations(mapper: (
    id: Int,
    drugIds: List<Int>,
    name: String?,
  ) -> T): Query<T> = Query(770934705, arrayOf("DrugCombinationEntity"), driver, "StaticData.sq",
      "loadAllDrugCombinations", "SELECT * FROM DrugCombinationEntity") { cursor ->
    mapper(
      DrugCombinationEntityAdapter.idAdapter.decode(cursor.getLong(0)!!),
      DrugCombinationEntityAdapter.drugIdsAdapter.decode(cursor.getString(1)!!),
      cursor.getString(2)
    )
  }

  public fun loadAllDrugCombinations(): Query<DrugCombinationEntity> =
      loadAllDrugCombinations { id, drugIds, name ->
    DrugCombinationEntity(
      id,
      drugIds,
      name
    )
  }

  /**
   * Gives one row of 1 when the combination id exists and no rows otherwise.
   */
  public fun drugCombinationExists(id: Int): Query<Long> = DrugCombinationExistsQuery(id) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * Selects only the version column, so index 0 here is the version, unlike loadAllDbVersions
   * where it is versionType. A type with no stored row gives an empty result.
   */
  public fun loadDbVersion(versionType: DbVersionType): Query<Int> =
      LoadDbVersionQuery(versionType) { cursor ->
    DbVersionAdapter.versionAdapter.decode(cursor.getLong(0)!!)
  }

  /**
   * With SELECT *, column 0 is versionType, stored as text and decoded to DbVersionType, and
   * column 1 is the numeric version.
   */
  public fun <T : Any> loadAllDbVersions(mapper: (versionType: DbVersionType, version: Int) -> T):
      Query<T> = Query(962001766, arrayOf("DbVersion"), driver, "StaticData.sq", "loadAllDbVersions",
      "SELECT * FROM DbVersion") { cursor ->
    mapper(
      DbVersionAdapter.versionTypeAdapter.decode(cursor.getString(0)!!),
      DbVersionAdapter.versionAdapter.decode(cursor.getLong(1)!!)
    )
  }

  public fun loadAllDbVersions(): Query<DbVersion> = loadAllDbVersions { versionType, version ->
    DbVersion(
      versionType,
      version
    )
  }

  /**
   * The parameter order mirrors the placeholders, with id last, and the bind indices 0..4 follow
   * that order. An id that matches no row updates nothing and raises no error.
   */
  public fun updateSpecies(
    pt: String,
    en: String,
    es: String,
    active: Boolean,
    id: Int,
  ) {
    driver.execute(-1560412635,
        "UPDATE SpeciesEntity SET pt=?, en=?, es=?, active=? WHERE id=?", 5) {
          bindString(0, pt)
          bindString(1, en)
          bindString(2, es)
          bindBoolean(3, active)
          bindLong(4, SpeciesEntityAdapter.idAdapter.encode(id))
        }
    // Also emits BreedEntity and PatientEntity, so queries over those tables re-run after a
    // species change, not just species queries.
    notifyQueries(-1560412635) { emit ->
      emit("BreedEntity")
      emit("PatientEntity")
      emit("SpeciesEntity")
    }
  }

  /**
   * The parameter shares its type's name. Inside the method, SpeciesEntity refers to the argument,
   * not the class. Only "SpeciesEntity" listeners are notified.
   */
  public fun insertSpecies(SpeciesEntity: SpeciesEntity) {
    driver.execute(-575969739,
        "INSERT INTO SpeciesEntity (id, pt, en, es, active) VALUES (?, ?, ?, ?, ?)", 5) {
          bindLong(0, SpeciesEntityAdapter.idAdapter.encode(SpeciesEntity.id))
          bindString(1, SpeciesEntity.pt)
          bindString(2, SpeciesEntity.en)
          bindString(3, SpeciesEntity.es)
          bindBoolean(4, SpeciesEntity.active)
        }
    notifyQueries(-575969739) { emit ->
      emit("SpeciesEntity")
    }
  }

  /**
   * speciesId is bound through speciesIdAdapter, matching how loadAllBreeds decodes it. Only
   * "BreedEntity" listeners are told of the insert.
   */
  public fun insertBreed(BreedEntity: BreedEntity) {
    driver.execute(-1862047571,
        "INSERT INTO BreedEntity (id, speciesId, pt, en, es, rawVariants, active) VALUES (?, ?, ?, ?, ?, ?, ?)",
        7) {
          bindLong(0, BreedEntityAdapter.idAdapter.encode(BreedEntity.id))
          bindLong(1, BreedEntityAdapter.speciesIdAdapter.encode(BreedEntity.speciesId))
          bindString(2, BreedEntity.pt)
          bindString(3, BreedEntity.en)
          bindString(4, BreedEntity.es)
          bindString(5, BreedEntity.rawVariants)
          bindBoolean(6, BreedEntity.active)
        }
    notifyQueries(-1862047571) { emit ->
      emit("BreedEntity")
    }
  }

  /**
   * speciesId comes first and id last, matching the SET list and then the WHERE clause.
   */
  public fun updateBreed(
    speciesId: Int,
    pt: String,
    en: String,
    es: String,
    rawVariants: String,
    active: Boolean,
    id: Int,
  ) {
    driver.execute(1962622109,
        "UPDATE BreedEntity SET speciesId=?, pt=?, en=?, es=?, rawVariants=?, active=? WHERE id=?",
        7) {
          bindLong(0, BreedEntityAdapter.speciesIdAdapter.encode(speciesId))
          bindString(1, pt)
          bindString(2, en)
          bindString(3, es)
          bindString(4, rawVariants)
          bindBoolean(5, active)
          bindLong(6, BreedEntityAdapter.idAdapter.encode(id))
        }
    // Notifies BreedEntity and PatientEntity but not SpeciesEntity, so species-only queries do not
    // re-run after a breed edit.
    notifyQueries(1962622109) { emit ->
      emit("BreedEntity")
      emit("PatientEntity")
    }
  }

  /**
   * The nullable language and variant fields go through bindString, which accepts null and stores
   * NULL. classification is turned into its stored String before binding.
   */
  public fun insertDrug(DrugEntity: DrugEntity) {
    driver.execute(909825351,
        "INSERT INTO DrugEntity (id, pt, variantsPt, en, variantsEn, es, variantsEs, active, classification, suggestedDosageUnit) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        10) {
          bindLong(0, DrugEntityAdapter.idAdapter.encode(DrugEntity.id))
          bindString(1, DrugEntity.pt)
          bindString(2, DrugEntity.variantsPt)
          bindString(3, DrugEntity.en)
          bindString(4, DrugEntity.variantsEn)
          bindString(5, DrugEntity.es)
          bindString(6, DrugEntity.variantsEs)
          bindBoolean(7, DrugEntity.active)
          bindString(8, DrugEntityAdapter.classificationAdapter.encode(DrugEntity.classification))
          bindString(9, DrugEntity.suggestedDosageUnit)
        }
    notifyQueries(909825351) { emit ->
      emit("DrugEntity")
    }
  }

  public fun updateDrug(
    pt: String?,
    variantsPt: String?,
    en: String?,
    variantsEn: String?,
    es: String?,
    variantsEs: String?,
    active: Boolean,
    classification: List<Int>,
    suggestedDosageUnit: String,
    id: Int,
  ) {
    // trimMargin drops the blank first and last lines and strips the leading spaces and "|" from
    // each line. The statement therefore becomes two lines joined by a newline, which SQL reads as
    // plain whitespace.
    driver.execute(-352271529, """
        |UPDATE DrugEntity SET pt=?, variantsPt=?, en=?, variantsEn=?, es=?, variantsEs=?, active=?, classification=?,
        |suggestedDosageUnit=? WHERE id=?
        """.trimMargin(), 10) {
          bindString(0, pt)
          bindString(1, variantsPt)
          bindString(2, en)
          bindString(3, variantsEn)
          bindString(4, es)
          bindString(5, variantsEs)
          bindBoolean(6, active)
          bindString(7, DrugEntityAdapter.classificationAdapter.encode(classification))
          bindString(8, suggestedDosageUnit)
          bindLong(9, DrugEntityAdapter.idAdapter.encode(id))
        }
    // Emits DrugInfusionEntity as well, so queries over that table re-run whenever a drug row
    // changes.
    notifyQueries(-352271529) { emit ->
      emit("DrugEntity")
      emit("DrugInfusionEntity")
    }
  }

  /**
   * Only the id is required. The three names may be null and are stored as NULL.
   */
  public fun insertDrugClassification(DrugClassificationEntity: DrugClassificationEntity) {
    driver.execute(520981773,
        "INSERT INTO DrugClassificationEntity (id, pt, en, es) VALUES (?, ?, ?, ?)", 4) {
          bindLong(0, DrugClassificationEntityAdapter.idAdapter.encode(DrugClassificationEntity.id))
          bindString(1, DrugClassificationEntity.pt)
          bindString(2, DrugClassificationEntity.en)
          bindString(3, DrugClassificationEntity.es)
        }
    notifyQueries(520981773) { emit ->
      emit("DrugClassificationEntity")
    }
  }

  /**
   * Placeholder order is pt, en, es, then id. A missing id leaves the table unchanged.
   */
  public fun updateDrugClassification(
    pt: String?,
    en: String?,
    es: String?,
    id: Int,
  ) {
    driver.execute(831627037, "UPDATE DrugClassificationEntity SET pt=?,en=?,es=? WHERE id=?", 4) {
          bindString(0, pt)
          bindString(1, en)
          bindString(2, es)
          bindLong(3, DrugClassificationEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(831627037) { emit ->
      emit("DrugClassificationEntity")
    }
  }

  /**
   * drugIds is encoded to a single String by the same adapter that decodes it in
   * loadAllDrugCombinations.
   */
  public fun insertDrugCombination(DrugCombinationEntity: DrugCombinationEntity) {
    driver.execute(-1357067512,
        "INSERT INTO DrugCombinationEntity (id, drugIds, name) VALUES (?, ?, ?)", 3) {
          bindLong(0, DrugCombinationEntityAdapter.idAdapter.encode(DrugCombinationEntity.id))
          bindString(1, DrugCombinationEntityAdapter.drugIdsAdapter.encode(DrugCombinationEntity.drugIds))
          bindString(2, DrugCombinationEntity.name)
        }
    notifyQueries(-1357067512) { emit ->
      emit("DrugCombinationEntity")
    }
  }

  /**
   * Replaces the whole drugIds list in one write, not by adding or removing single entries.
   */
  public fun updateDrugCombination(
    drugIds: List<Int>,
    name: String?,
    id: Int,
  ) {
    driver.execute(1611690744, "UPDATE DrugCombinationEntity SET drugIds=?, name=? WHERE id=?", 3) {
          bindString(0, DrugCombinationEntityAdapter.drugIdsAdapter.encode(drugIds))
          bindString(1, name)
          bindLong(2, DrugCombinationEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1611690744) { emit ->
      emit("DrugCombinationEntity")
    }
  }

  /**
   * versionType is stored as text through versionTypeAdapter and version as a Long.
   */
  public fun insertDbVersion(versionType: DbVersionType, version: Int) {
    driver.execute(-1400305357,
        "INSERT INTO DbVersion(versionType, version) VALUES (?,?)", 2) {
          bindString(0, DbVersionAdapter.versionTypeAdapter.encode(versionType))
          bindLong(1, DbVersionAdapter.versionAdapter.encode(version))
        }
    notifyQueries(-1400305357) { emit ->
      emit("DbVersion")
    }
  }

  /**
   * Matches rows by versionType, not by an id, so if no row exists for that type yet, the update
   * changes nothing. A type must first be written with insertDbVersion for later updates to take
   * effect.
   */
  public fun updateDbVersion(version: Int, versionType: DbVersionType) {
    driver.execute(1737844003, "UPDATE DbVersion SET version=? WHERE versionType=?", 2) {
          bindLong(0, DbVersionAdapter.versionAdapter.encode(version))
          bindString(1, DbVersionAdapter.versionTypeAdapter.encode(versionType))
        }
    notifyQueries(1737844003) { emit ->
      emit("DbVersion")
    }
  }

  /**
   * As an inner class it reaches the outer driver and adapters. addListener and removeListener
   * register under "SpeciesEntity", which ties this query to notifyQueries calls that emit that
   * name.
   */
  private inner class LoadSpeciesQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SpeciesEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SpeciesEntity", listener = listener)
    }

    /**
     * The id is encoded and bound on every execution, so re-running the query after a notification
     * uses the same id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(41671656, "SELECT * FROM SpeciesEntity WHERE id = ?", mapper, 1) {
      bindLong(0, SpeciesEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:loadSpecies"
  }

  /**
   * Existence check for one species id, listening under "SpeciesEntity" so it is re-evaluated
   * after species inserts or updates.
   */
  private inner class SpeciesExistsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SpeciesEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SpeciesEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(955541162, "SELECT 1 FROM SpeciesEntity WHERE id=?", mapper, 1) {
      bindLong(0, SpeciesEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:speciesExists"
  }

  /**
   * Holds the speciesId filter and listens under "BreedEntity", not "SpeciesEntity", so species
   * inserts do not trigger it.
   */
  private inner class LoadAllBreedsFromSpeciesQuery<out T : Any>(
    public val speciesId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BreedEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BreedEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(657630310, "SELECT * FROM BreedEntity WHERE speciesId = ?", mapper, 1) {
      bindLong(0, BreedEntityAdapter.speciesIdAdapter.encode(speciesId))
    }

    override fun toString(): String = "StaticData.sq:loadAllBreedsFromSpecies"
  }

  /**
   * Single-breed lookup keyed by id, refreshed by any write that emits "BreedEntity".
   */
  private inner class LoadBreedQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BreedEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BreedEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(114011936, "SELECT * FROM BreedEntity WHERE id = ?", mapper, 1) {
      bindLong(0, BreedEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:loadBreed"
  }

  /**
   * Existence check for one breed id, with the same listener name as the other breed queries.
   */
  private inner class BreedExistsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BreedEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BreedEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(39078242, "SELECT 1 FROM BreedEntity WHERE id=?", mapper, 1) {
      bindLong(0, BreedEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:breedExists"
  }

  /**
   * Existence check for one drug id, re-run after inserts or updates that emit "DrugEntity".
   */
  private inner class DrugExistsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1360311446, "SELECT 1 FROM DrugEntity WHERE id=?", mapper, 1) {
      bindLong(0, DrugEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:drugExists"
  }

  /**
   * Existence check for one classification id, listening under "DrugClassificationEntity".
   */
  private inner class DrugClassificationExistsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugClassificationEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugClassificationEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(849147504, """SELECT 1 FROM DrugClassificationEntity WHERE id=?""",
        mapper, 1) {
      bindLong(0, DrugClassificationEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:drugClassificationExists"
  }

  /**
   * Existence check for one combination id, listening under "DrugCombinationEntity".
   */
  private inner class DrugCombinationExistsQuery<out T : Any>(
    public val id: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugCombinationEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugCombinationEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(997644349, "SELECT 1 FROM DrugCombinationEntity WHERE id=?", mapper, 1)
        {
      bindLong(0, DrugCombinationEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "StaticData.sq:drugCombinationExists"
  }

  /**
   * Looks up the version for one versionType and listens under "DbVersion", so insertDbVersion and
   * updateDbVersion both make it re-run.
   */
  private inner class LoadDbVersionQuery<out T : Any>(
    public val versionType: DbVersionType,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DbVersion", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DbVersion", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-552411610, "SELECT version FROM DbVersion WHERE versionType = ?",
        mapper, 1) {
      // The type is bound as the same text form that insertDbVersion and updateDbVersion write, so
      // the WHERE comparison matches stored rows.
      bindString(0, DbVersionAdapter.versionTypeAdapter.encode(versionType))
    }

    override fun toString(): String = "StaticData.sq:loadDbVersion"
  }
}
