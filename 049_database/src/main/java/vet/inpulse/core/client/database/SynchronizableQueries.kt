/*
 * Reads and writes the synchronized tables through one SqlDriver and tells observers when they
 * change. Each public load method builds a private Query subclass that keeps the bound arguments,
 * runs its SQL on every execute and registers driver listeners for the tables it depends on. Each
 * write runs one statement and then calls notifyQueries with its table, so those queries run
 * again. Mappers read columns by position, and Uuid, enum and narrowed numeric values pass through
 * the adapters given to the constructor. Upload state lives in lastModified, serverLastSyncTime
 * and syncError, which the update methods set in fixed combinations.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.TelemedicineReportRequestState

/**
 * Queries of the synchronized tables: establishments, owners, patients, veterinarians, records
 * with their anesthetic, NIBP and ECG parts, ECG reports and telemedicine report requests. Every
 * local change sets lastModified and serverLastSyncTime 0, which is what the ToBeUploaded queries
 * select; a sync time stored from the server takes the row out of that set again.
 */
public class SynchronizableQueries(
  driver: SqlDriver,
  private val EstablishmentEntityAdapter: EstablishmentEntity.Adapter,
  private val PatientEntityAdapter: PatientEntity.Adapter,
  private val OwnerEntityAdapter: OwnerEntity.Adapter,
  private val VeterinarianEntityAdapter: VeterinarianEntity.Adapter,
  private val RecordEntityAdapter: RecordEntity.Adapter,
  private val AnestheticRecordEntityAdapter: AnestheticRecordEntity.Adapter,
  private val NibpRecordEntityAdapter: NibpRecordEntity.Adapter,
  private val EcgRecordEntityAdapter: EcgRecordEntity.Adapter,
  private val EcgReportEntityAdapter: EcgReportEntity.Adapter,
  private val TelemedicineReportRequestEntityAdapter: TelemedicineReportRequestEntity.Adapter,
  private val OrganizationAdapter: Organization.Adapter,
) : TransacterImpl(driver) {
  /**
   * MAX over no matching rows gives one row holding NULL, so the mapper receives null when
   * nothing of the organization has been synchronized yet.
   */
  public fun <T : Any> loadEstablishmentMaxServerLastSyncTime(orgId: Uuid, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadEstablishmentMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Binds the generic overload to the LoadEstablishmentMaxServerLastSyncTime constructor. The
   * statement has no GROUP BY, so it returns exactly one row. Establishments of the organization
   * holding 0, 500 and 500 give 500, and rows that are all still local give 0.
   */
  public fun loadEstablishmentMaxServerLastSyncTime(orgId: Uuid): Query<LoadEstablishmentMaxServerLastSyncTime> = loadEstablishmentMaxServerLastSyncTime(orgId, ::LoadEstablishmentMaxServerLastSyncTime)

  /**
   * Ids of the organization whose serverLastSyncTime equals the given value. There is no range, so
   * 499 matches nothing when the stored times are 500. Passed the value from
   * loadEstablishmentMaxServerLastSyncTime, it lists every establishment that shares the newest
   * confirmed time.
   */
  public fun listEstablishmentIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> = ListEstablishmentIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    EstablishmentEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Rows that could not be saved from a download are kept as placeholders with a syncError and
   * lastModified 0; those are the failed ones.
   */
  public fun loadFailedEstablishmentIds(orgId: Uuid): Query<Uuid> = LoadFailedEstablishmentIdsQuery(orgId) { cursor ->
    EstablishmentEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Reads the row through SELECT *, so each index is tied to the table's column order: 0 is the
   * id, 4 orgId, 5 lastModified and 8 serverLastSyncTime. Columns read with !! (name,
   * lastModified, deleted, serverLastSyncTime) throw on a NULL instead of reaching the mapper. An
   * unknown id yields no row, and the mapper is not called.
   */
  public fun <T : Any> loadEstablishment(id: Uuid, mapper: (
    id: Uuid,
    name: String,
    address: String?,
    legalName: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    logoUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadEstablishmentQuery(id) { cursor ->
    mapper(
      EstablishmentEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)?.let { EstablishmentEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Binds the generic overload to the EstablishmentEntity constructor, so a loaded row has the
   * same type that insertEstablishment and the upload queue use.
   */
  public fun loadEstablishment(id: Uuid): Query<EstablishmentEntity> = loadEstablishment(id, ::EstablishmentEntity)

  /**
   * SELECT 1 gives one row holding 1 when the id is stored and no row otherwise. The answer lies
   * in whether a row comes back, since the value, when present, is never 0. A row flagged deleted
   * still counts as present.
   */
  public fun establishmentExists(id: Uuid): Query<Long> = EstablishmentExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Plain INSERT without a conflict clause, so storing an id that already exists is left to the
   * table's key constraints; stored rows are changed with updateEstablishment. The entity's
   * lastModified, serverLastSyncTime and syncError are written as given. With serverLastSyncTime 0
   * and lastModified above 0, the new row goes straight into the upload queue.
   */
  public fun insertEstablishment(EstablishmentEntity: EstablishmentEntity) {
    // The fourteen placeholders are bound by index, 0 to 13, in the column order written in the
    // INSERT. The count passed to execute must match them, or binding goes out of range.
    driver.execute(-1502991135, """INSERT INTO EstablishmentEntity (id, name, address, legalName, orgId, lastModified, deleted, logoUrl, serverLastSyncTime, syncError, registrationType, registrationValue, phoneNumbers, extraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 14) {
          bindString(0, EstablishmentEntityAdapter.idAdapter.encode(EstablishmentEntity.id))
          bindString(1, EstablishmentEntity.name)
          bindString(2, EstablishmentEntity.address)
          bindString(3, EstablishmentEntity.legalName)
          // A null orgId skips the adapter through ?.let and binds SQL NULL. Such a row never
          // matches the orgId=? filters of the list, MAX and queue queries.
          bindString(4, EstablishmentEntity.orgId?.let { EstablishmentEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(5, EstablishmentEntity.lastModified)
          bindBoolean(6, EstablishmentEntity.deleted)
          bindString(7, EstablishmentEntity.logoUrl)
          bindLong(8, EstablishmentEntity.serverLastSyncTime)
          bindString(9, EstablishmentEntity.syncError)
          bindString(10, EstablishmentEntity.registrationType)
          bindString(11, EstablishmentEntity.registrationValue)
          bindString(12, EstablishmentEntity.phoneNumbers)
          bindString(13, EstablishmentEntity.extraData)
        }
    // Emits the table name so every Query registered on EstablishmentEntity runs again, such as
    // loadEstablishment, listNonDeletedEstablishments or listAllNonDeletedRecords. Inside a
    // transaction the table is held as pending and reported when the transaction commits.
    notifyQueries(-1502991135) { emit ->
      emit("EstablishmentEntity")
    }
  }

  /**
   * Every column but id is overwritten, the sync columns included.
   */
  public fun updateEstablishment(
    name: String,
    address: String?,
    legalName: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    logoUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    id: Uuid,
  ) {
    // Thirteen SET values are bound at 0 to 12 and the id at 13, because WHERE id=? is the last
    // placeholder. An id that matches no row changes nothing and raises no error, yet listeners of
    // the table are still notified.
    driver.execute(185012433, """UPDATE EstablishmentEntity SET name=?, address=?, legalName=?, orgId=?, lastModified=?, deleted=?, logoUrl=?, serverLastSyncTime=?, syncError=?, registrationType=?, registrationValue=?, phoneNumbers=?, extraData=? WHERE id=?""", 14) {
          bindString(0, name)
          bindString(1, address)
          bindString(2, legalName)
          bindString(3, orgId?.let { EstablishmentEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(4, lastModified)
          bindBoolean(5, deleted)
          bindString(6, logoUrl)
          // serverLastSyncTime comes from the caller. A row saved from a download with the
          // server's time leaves the upload queue, while a local edit saved with 0 and a new
          // lastModified joins it.
          bindLong(7, serverLastSyncTime)
          bindString(8, syncError)
          bindString(9, registrationType)
          bindString(10, registrationValue)
          bindString(11, phoneNumbers)
          bindString(12, extraData)
          bindString(13, EstablishmentEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(185012433) { emit ->
      emit("EstablishmentEntity")
    }
  }

  /**
   * A stored sync time means the server has this version, so any earlier sync error is cleared.
   */
  public fun updateEstablishmentSyncTime(serverLastSyncTime: Long, id: Uuid) {
    // Only serverLastSyncTime and syncError change; lastModified stays, so any stored time above 0
    // takes the row out of loadEstablishmentsToBeUploaded. Storing 0 here would clear the error
    // but leave the row queued.
    driver.execute(-688312327, """UPDATE EstablishmentEntity SET serverLastSyncTime=?, syncError=NULL WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, EstablishmentEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-688312327) { emit ->
      emit("EstablishmentEntity")
    }
  }

  /**
   * Stores why a transfer failed without touching serverLastSyncTime. With a non-null error and
   * lastModified above 0, the row stays queued for upload and out of loadFailedEstablishmentIds.
   * With lastModified 0, it becomes the failed-download kind that loadFailedEstablishmentIds
   * returns.
   */
  public fun updateEstablishmentSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(123574876, """UPDATE EstablishmentEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, EstablishmentEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(123574876) { emit ->
      emit("EstablishmentEntity")
    }
  }

  /**
   * The row is kept and flagged; serverLastSyncTime 0 with a new lastModified puts it back in the
   * upload queue.
   */
  public fun updateDeleteStatusFromEstablishment(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    // deleted is bound as given, so passing false undoes a deletion through the same path and
    // queues that change too. A flagged row leaves listNonDeletedEstablishments but is still
    // returned by loadEstablishment and establishmentExists.
    driver.execute(-1486099126, """UPDATE EstablishmentEntity SET deleted=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, EstablishmentEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1486099126) { emit ->
      emit("EstablishmentEntity")
    }
  }

  /**
   * Sets serverLastSyncTime 0 on every establishment of the organization, which also brings
   * loadEstablishmentMaxServerLastSyncTime down to 0. Rows with lastModified above 0 return to the
   * upload queue; rows kept with lastModified 0 stay out of it.
   */
  public fun forceEstablishmentSync(orgId: Uuid) {
    // The orgId goes through orgIdAdapter like every other orgId bind, so the encoded form matches
    // what insertEstablishment stored.
    driver.execute(1079699908, """UPDATE EstablishmentEntity SET serverLastSyncTime=0 WHERE orgId=?""", 1) {
          bindString(0, EstablishmentEntityAdapter.orgIdAdapter.encode(orgId))
        }
    notifyQueries(1079699908) { emit ->
      emit("EstablishmentEntity")
    }
  }

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadEstablishmentsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    name: String,
    address: String?,
    legalName: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    logoUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadEstablishmentsToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      EstablishmentEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)?.let { EstablishmentEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Binds the generic overload to EstablishmentEntity. id lists the establishments to leave out
   * and value is the LIMIT. An empty list with 10 returns up to ten queued rows of the
   * organization, with no ORDER BY fixing which ones.
   */
  public fun loadEstablishmentsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<EstablishmentEntity> = loadEstablishmentsToBeUploaded(orgId, id, value, ::EstablishmentEntity)

  /**
   * Establishments of the organization whose deleted flag is 0, ordered by name. Rows with a NULL
   * orgId never satisfy orgId=?, so they are not listed even when they are not deleted.
   */
  public fun <T : Any> listNonDeletedEstablishments(orgId: Uuid, mapper: (
    id: Uuid,
    name: String,
    address: String?,
    legalName: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    logoUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
  ) -> T): Query<T> = ListNonDeletedEstablishmentsQuery(orgId) { cursor ->
    mapper(
      EstablishmentEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)?.let { EstablishmentEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(5)!!,
      cursor.getBoolean(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  public fun listNonDeletedEstablishments(orgId: Uuid): Query<EstablishmentEntity> = listNonDeletedEstablishments(orgId, ::EstablishmentEntity)

  /**
   * MAX over no matching rows gives one row holding NULL, so the mapper receives null when
   * nothing of the organization has been synchronized yet.
   */
  public fun <T : Any> loadOwnerMaxServerLastSyncTime(orgId: Uuid, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadOwnerMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Binds the owner MAX query to LoadOwnerMaxServerLastSyncTime. The query listens on OwnerEntity
   * only. An observer of it therefore runs again after updateOwnerSyncTime stores a newer time,
   * and not after writes to other tables.
   */
  public fun loadOwnerMaxServerLastSyncTime(orgId: Uuid): Query<LoadOwnerMaxServerLastSyncTime> = loadOwnerMaxServerLastSyncTime(orgId, ::LoadOwnerMaxServerLastSyncTime)

  /**
   * Exact-match list of owner ids. With stored times 500, 500 and 0, asking for 500 returns the
   * two rows at 500, and asking for 0 returns the one not yet confirmed.
   */
  public fun listOwnerIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> = ListOwnerIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    OwnerEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Rows that could not be saved from a download are kept as placeholders with a syncError and
   * lastModified 0; those are the failed ones.
   */
  public fun loadFailedOwnerIds(orgId: Uuid): Query<Uuid> = LoadFailedOwnerIdsQuery(orgId) { cursor ->
    OwnerEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Index order follows OwnerEntity, which differs from EstablishmentEntity: orgId is at 5,
   * lastModified at 6 and serverLastSyncTime at 8. Column 2, gender, is read as a Long and
   * narrowed to the mapper's Int by genderAdapter; a NULL skips the adapter and arrives as null.
   */
  public fun <T : Any> loadOwner(id: Uuid, mapper: (
    id: Uuid,
    name: String,
    gender: Int?,
    email: String?,
    address: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadOwnerQuery(id) { cursor ->
    mapper(
      OwnerEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getLong(2)?.let { OwnerEntityAdapter.genderAdapter.decode(it) },
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { OwnerEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Binds to the OwnerEntity constructor; an id that is not stored gives no row.
   */
  public fun loadOwner(id: Uuid): Query<OwnerEntity> = loadOwner(id, ::OwnerEntity)

  /**
   * Same SELECT 1 check as for establishments, registered on OwnerEntity, so an observer sees the
   * row appear once insertOwner has run.
   */
  public fun ownerExists(id: Uuid): Query<Long> = OwnerExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Plain INSERT of all fourteen owner columns with the entity's own sync values. Like
   * insertEstablishment it has no conflict clause, so an owner already stored is changed with
   * updateOwner instead.
   */
  public fun insertOwner(OwnerEntity: OwnerEntity) {
    driver.execute(-780851331, """INSERT INTO OwnerEntity (id, name, gender, email, address, orgId, lastModified, deleted, serverLastSyncTime, syncError, registrationType, registrationValue, phoneNumbers, extraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 14) {
          bindString(0, OwnerEntityAdapter.idAdapter.encode(OwnerEntity.id))
          bindString(1, OwnerEntity.name)
          // gender is encoded to a Long through genderAdapter before binding; a null gender binds
          // NULL.
          bindLong(2, OwnerEntity.gender?.let { OwnerEntityAdapter.genderAdapter.encode(it) })
          bindString(3, OwnerEntity.email)
          bindString(4, OwnerEntity.address)
          bindString(5, OwnerEntity.orgId?.let { OwnerEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(6, OwnerEntity.lastModified)
          bindBoolean(7, OwnerEntity.deleted)
          bindLong(8, OwnerEntity.serverLastSyncTime)
          bindString(9, OwnerEntity.syncError)
          bindString(10, OwnerEntity.registrationType)
          bindString(11, OwnerEntity.registrationValue)
          bindString(12, OwnerEntity.phoneNumbers)
          bindString(13, OwnerEntity.extraData)
        }
    // Notifies OwnerEntity listeners. Besides the owner lists, these include listPatientItems and
    // the record item queries, which read owner names.
    notifyQueries(-780851331) { emit ->
      emit("OwnerEntity")
    }
  }

  /**
   * Every column but id is overwritten, the sync columns included.
   */
  public fun updateOwner(
    name: String,
    gender: Int?,
    email: String?,
    address: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    id: Uuid,
  ) {
    // The id is bound last, at 13, after the thirteen SET values. gender goes through
    // genderAdapter.encode just as in insertOwner, so both paths store the same integer form.
    driver.execute(-1251148947, """UPDATE OwnerEntity SET name=?, gender=?, email=?, address=?, orgId=?, lastModified=?, deleted=?, serverLastSyncTime=?, syncError=?, registrationType=?, registrationValue=?, phoneNumbers=?, extraData=? WHERE id=?""", 14) {
          bindString(0, name)
          bindLong(1, gender?.let { OwnerEntityAdapter.genderAdapter.encode(it) })
          bindString(2, email)
          bindString(3, address)
          bindString(4, orgId?.let { OwnerEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(5, lastModified)
          bindBoolean(6, deleted)
          bindLong(7, serverLastSyncTime)
          bindString(8, syncError)
          bindString(9, registrationType)
          bindString(10, registrationValue)
          bindString(11, phoneNumbers)
          bindString(12, extraData)
          bindString(13, OwnerEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1251148947) { emit ->
      emit("OwnerEntity")
    }
  }

  /**
   * A stored sync time means the server has this version, so any earlier sync error is cleared.
   */
  public fun updateOwnerSyncTime(serverLastSyncTime: Long, id: Uuid) {
    // Confirms one owner; other owners keep their own times, and an id that is not stored changes
    // nothing.
    driver.execute(864599701, """UPDATE OwnerEntity SET serverLastSyncTime=?, syncError=NULL WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, OwnerEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(864599701) { emit ->
      emit("OwnerEntity")
    }
  }

  /**
   * An owner rejected by the server keeps serverLastSyncTime 0 here, so loadOwnersToBeUploaded
   * offers it again with the error text stored beside it.
   */
  public fun updateOwnerSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(1019207488, """UPDATE OwnerEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, OwnerEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1019207488) { emit ->
      emit("OwnerEntity")
    }
  }

  /**
   * The row is kept and flagged; serverLastSyncTime 0 with a new lastModified puts it back in the
   * upload queue.
   */
  public fun updateDeleteStatusFromOwner(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    // A deletion counts as a change: lastModified moves and serverLastSyncTime returns to 0.
    // syncError is left as it was, so an earlier error text survives until a sync time is stored.
    driver.execute(246309094, """UPDATE OwnerEntity SET deleted=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, OwnerEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(246309094) { emit ->
      emit("OwnerEntity")
    }
  }

  /**
   * After this reset every owner of the organization holds 0. listOwnerIdsWithServerSyncTime with
   * any earlier positive time therefore returns nothing until new times are stored.
   */
  public fun forceOwnerSync(orgId: Uuid) {
    driver.execute(1653890656, """UPDATE OwnerEntity SET serverLastSyncTime=0 WHERE orgId=?""", 1) {
          bindString(0, OwnerEntityAdapter.orgIdAdapter.encode(orgId))
        }
    notifyQueries(1653890656) { emit ->
      emit("OwnerEntity")
    }
  }

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadOwnersToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    name: String,
    gender: Int?,
    email: String?,
    address: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadOwnersToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      OwnerEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getLong(2)?.let { OwnerEntityAdapter.genderAdapter.decode(it) },
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { OwnerEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * value is bound as the LIMIT: 0 returns no rows, and in SQLite a negative limit means no limit
   * at all.
   */
  public fun loadOwnersToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<OwnerEntity> = loadOwnersToBeUploaded(orgId, id, value, ::OwnerEntity)

  /**
   * Owners of the organization not flagged deleted, ordered by name, read with the same
   * fourteen-column layout as loadOwner.
   */
  public fun <T : Any> listNonDeletedOwners(orgId: Uuid, mapper: (
    id: Uuid,
    name: String,
    gender: Int?,
    email: String?,
    address: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
  ) -> T): Query<T> = ListNonDeletedOwnersQuery(orgId) { cursor ->
    mapper(
      OwnerEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getLong(2)?.let { OwnerEntityAdapter.genderAdapter.decode(it) },
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { OwnerEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)!!,
      cursor.getBoolean(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  public fun listNonDeletedOwners(orgId: Uuid): Query<OwnerEntity> = listNonDeletedOwners(orgId, ::OwnerEntity)

  /**
   * MAX over no matching rows gives one row holding NULL, so the mapper receives null when
   * nothing of the organization has been synchronized yet.
   */
  public fun <T : Any> loadPatientMaxServerLastSyncTime(orgId: Uuid, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadPatientMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Binds the patient MAX query to its row type. In the tests, after two patients get 500 and one
   * stays local, the value read through the connector is 500.
   */
  public fun loadPatientMaxServerLastSyncTime(orgId: Uuid): Query<LoadPatientMaxServerLastSyncTime> = loadPatientMaxServerLastSyncTime(orgId, ::LoadPatientMaxServerLastSyncTime)

  /**
   * Lists the patients holding exactly the given time. With b and c at 500 and a at 0, asking for
   * 500 returns b and c, the ids the tests expect to match the newest time.
   */
  public fun listPatientIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> = ListPatientIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Rows that could not be saved from a download are kept as placeholders with a syncError and
   * lastModified 0; those are the failed ones.
   */
  public fun loadFailedPatientIds(orgId: Uuid): Query<Uuid> = LoadFailedPatientIdsQuery(orgId) { cursor ->
    PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Seventeen columns read by position. weight is stored as a REAL, read with getDouble and turned
   * into the mapper's Float by weightAdapter; speciesId and breedId are read as Long and narrowed
   * to Int. birthDate at 6 passes through as a Long with no adapter, and ownerId at 13 is decoded
   * only when present.
   */
  public fun <T : Any> loadPatient(id: Uuid, mapper: (
    id: Uuid,
    name: String,
    ownerName: String?,
    gender: Int?,
    speciesId: Int?,
    breedId: Int?,
    birthDate: Long?,
    weight: Float?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    customSpecies: String?,
    customBreed: String?,
    ownerId: Uuid?,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadPatientQuery(id) { cursor ->
    mapper(
      PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)?.let { PatientEntityAdapter.genderAdapter.decode(it) },
      cursor.getLong(4)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(5)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getLong(6),
      cursor.getDouble(7)?.let { PatientEntityAdapter.weightAdapter.decode(it) },
      cursor.getString(8)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)
    )
  }

  /**
   * Binds to PatientEntity. The tests use it to see that a save carrying the server's name and
   * time overwrote the same row.
   */
  public fun loadPatient(id: Uuid): Query<PatientEntity> = loadPatient(id, ::PatientEntity)

  /**
   * Same SELECT 1 check on PatientEntity; a row means the id is stored, whatever its deleted flag.
   */
  public fun patientExists(id: Uuid): Query<Long> = PatientExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes seventeen columns. ownerName at index 2 is free text kept beside ownerId at 13, and the
   * two are written independently, so nothing in this statement keeps them consistent.
   */
  public fun insertPatient(PatientEntity: PatientEntity) {
    driver.execute(1484461391, """INSERT INTO PatientEntity (id, name, ownerName, gender, speciesId, breedId, birthDate, weight, orgId, lastModified, deleted, customSpecies, customBreed, ownerId, serverLastSyncTime, syncError, extraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 17) {
          bindString(0, PatientEntityAdapter.idAdapter.encode(PatientEntity.id))
          bindString(1, PatientEntity.name)
          bindString(2, PatientEntity.ownerName)
          bindLong(3, PatientEntity.gender?.let { PatientEntityAdapter.genderAdapter.encode(it) })
          bindLong(4, PatientEntity.speciesId?.let { PatientEntityAdapter.speciesIdAdapter.encode(it) })
          bindLong(5, PatientEntity.breedId?.let { PatientEntityAdapter.breedIdAdapter.encode(it) })
          bindLong(6, PatientEntity.birthDate)
          // weightAdapter.encode yields the Double that bindDouble takes; a null weight binds
          // NULL.
          bindDouble(7, PatientEntity.weight?.let { PatientEntityAdapter.weightAdapter.encode(it) })
          bindString(8, PatientEntity.orgId?.let { PatientEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(9, PatientEntity.lastModified)
          bindBoolean(10, PatientEntity.deleted)
          bindString(11, PatientEntity.customSpecies)
          bindString(12, PatientEntity.customBreed)
          bindString(13, PatientEntity.ownerId?.let { PatientEntityAdapter.ownerIdAdapter.encode(it) })
          bindLong(14, PatientEntity.serverLastSyncTime)
          bindString(15, PatientEntity.syncError)
          bindString(16, PatientEntity.extraData)
        }
    notifyQueries(1484461391) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * Every column but id is overwritten, the sync columns included.
   */
  public fun updatePatient(
    name: String,
    ownerName: String?,
    gender: Int?,
    speciesId: Int?,
    breedId: Int?,
    birthDate: Long?,
    weight: Float?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    customSpecies: String?,
    customBreed: String?,
    ownerId: Uuid?,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
    id: Uuid,
  ) {
    // All sixteen data columns are replaced, and the id at 16 selects the row. Being an UPDATE and
    // not a delete followed by an insert, the row keeps its identity, so records whose patientId
    // points at it still find it. The tests check exactly that after a server copy replaces a
    // local patient.
    driver.execute(500018495, """UPDATE PatientEntity SET name=?, ownerName=?, gender=?, speciesId=?, breedId=?, birthDate=?, weight=?, orgId=?, lastModified=?, deleted=?, customSpecies=?, customBreed=?, ownerId=?, serverLastSyncTime=?, syncError=?, extraData=? WHERE id=?""", 17) {
          bindString(0, name)
          bindString(1, ownerName)
          bindLong(2, gender?.let { PatientEntityAdapter.genderAdapter.encode(it) })
          bindLong(3, speciesId?.let { PatientEntityAdapter.speciesIdAdapter.encode(it) })
          bindLong(4, breedId?.let { PatientEntityAdapter.breedIdAdapter.encode(it) })
          bindLong(5, birthDate)
          bindDouble(6, weight?.let { PatientEntityAdapter.weightAdapter.encode(it) })
          bindString(7, orgId?.let { PatientEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(8, lastModified)
          bindBoolean(9, deleted)
          bindString(10, customSpecies)
          bindString(11, customBreed)
          bindString(12, ownerId?.let { PatientEntityAdapter.ownerIdAdapter.encode(it) })
          // The caller's serverLastSyncTime decides the queue: 900 from a download keeps the
          // patient out of loadPatientsToBeUploaded, and 0 from a local edit puts it in.
          bindLong(13, serverLastSyncTime)
          bindString(14, syncError)
          bindString(15, extraData)
          bindString(16, PatientEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(500018495) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * A stored sync time means the server has this version, so any earlier sync error is cleared.
   */
  public fun updatePatientSyncTime(serverLastSyncTime: Long, id: Uuid) {
    // With b and c confirmed at 500 and a still at 0, only a remains in the upload queue, and
    // loadPatientMaxServerLastSyncTime becomes 500.
    driver.execute(751533671, """UPDATE PatientEntity SET serverLastSyncTime=?, syncError=NULL WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, PatientEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(751533671) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * Sets syncError and lastModified together. A later updatePatientSyncTime clears the error
   * again, so a patient rejected once and accepted later ends with syncError null.
   */
  public fun updatePatientSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(1809127854, """UPDATE PatientEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, PatientEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1809127854) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * The row is kept and flagged; serverLastSyncTime 0 with a new lastModified puts it back in the
   * upload queue.
   */
  public fun updateDeleteStatusFromPatient(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    // Writes only PatientEntity; records pointing at the patient keep their own deleted flag and
    // sync state.
    driver.execute(743151736, """UPDATE PatientEntity SET deleted=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, PatientEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(743151736) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * Resets all patients of the organization in one statement. updateOwnerFromPatient and
   * updateDeleteStatusFromPatient do the same reset for a single row.
   */
  public fun forcePatientSync(orgId: Uuid) {
    driver.execute(1018825010, """UPDATE PatientEntity SET serverLastSyncTime=0 WHERE orgId=?""", 1) {
          bindString(0, PatientEntityAdapter.orgIdAdapter.encode(orgId))
        }
    notifyQueries(1018825010) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadPatientsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    name: String,
    ownerName: String?,
    gender: Int?,
    speciesId: Int?,
    breedId: Int?,
    birthDate: Long?,
    weight: Float?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    customSpecies: String?,
    customBreed: String?,
    ownerId: Uuid?,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadPatientsToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)?.let { PatientEntityAdapter.genderAdapter.decode(it) },
      cursor.getLong(4)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(5)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getLong(6),
      cursor.getDouble(7)?.let { PatientEntityAdapter.weightAdapter.decode(it) },
      cursor.getString(8)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(9)!!,
      cursor.getBoolean(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16)
    )
  }

  /**
   * With an empty exclusion list and a limit of 1, one patient comes back. Without ORDER BY, which
   * of several queued patients it is is left to SQLite.
   */
  public fun loadPatientsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<PatientEntity> = loadPatientsToBeUploaded(orgId, id, value, ::PatientEntity)

  /**
   * MAX over no matching rows gives one row holding NULL, so the mapper receives null when
   * nothing of the organization has been synchronized yet.
   */
  public fun <T : Any> loadVeterinarianMaxServerLastSyncTime(orgId: Uuid, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadVeterinarianMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Veterinarian form of the one-row MAX. It listens on VeterinarianEntity alone, so changes to
   * other synchronized tables do not rerun it.
   */
  public fun loadVeterinarianMaxServerLastSyncTime(orgId: Uuid): Query<LoadVeterinarianMaxServerLastSyncTime> = loadVeterinarianMaxServerLastSyncTime(orgId, ::LoadVeterinarianMaxServerLastSyncTime)

  /**
   * Exact-time match on veterinarians; the values are bound as orgId first, then the time.
   */
  public fun listVeterinarianIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> = ListVeterinarianIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    VeterinarianEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Rows that could not be saved from a download are kept as placeholders with a syncError and
   * lastModified 0; those are the failed ones.
   */
  public fun loadFailedVeterinarianIds(orgId: Uuid): Query<Uuid> = LoadFailedVeterinarianIdsQuery(orgId) { cursor ->
    VeterinarianEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * userId is the last of the fourteen columns, at 13, and is decoded through userIdAdapter only
   * when present. In this table orgId sits at 3, lastModified at 4 and serverLastSyncTime at 7.
   */
  public fun <T : Any> loadVeterinarian(id: Uuid, mapper: (
    id: Uuid,
    name: String,
    email: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    signatureUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    userId: Uuid?,
  ) -> T): Query<T> = LoadVeterinarianQuery(id) { cursor ->
    mapper(
      VeterinarianEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)?.let { VeterinarianEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)?.let { VeterinarianEntityAdapter.userIdAdapter.decode(it) }
    )
  }

  public fun loadVeterinarian(id: Uuid): Query<VeterinarianEntity> = loadVeterinarian(id, ::VeterinarianEntity)

  public fun veterinarianExists(id: Uuid): Query<Long> = VeterinarianExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Fourteen columns, with signatureUrl at 6 and userId at 13 optional. A veterinarian stored
   * without a userId is never returned by listVeterinariansFromUser, because userId=? is not true
   * for NULL.
   */
  public fun insertVeterinarian(VeterinarianEntity: VeterinarianEntity) {
    driver.execute(-2099040476, """INSERT INTO VeterinarianEntity (id, name, email, orgId, lastModified, deleted, signatureUrl, serverLastSyncTime, syncError, registrationType, registrationValue, phoneNumbers, extraData, userId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 14) {
          bindString(0, VeterinarianEntityAdapter.idAdapter.encode(VeterinarianEntity.id))
          bindString(1, VeterinarianEntity.name)
          bindString(2, VeterinarianEntity.email)
          bindString(3, VeterinarianEntity.orgId?.let { VeterinarianEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(4, VeterinarianEntity.lastModified)
          bindBoolean(5, VeterinarianEntity.deleted)
          bindString(6, VeterinarianEntity.signatureUrl)
          bindLong(7, VeterinarianEntity.serverLastSyncTime)
          bindString(8, VeterinarianEntity.syncError)
          bindString(9, VeterinarianEntity.registrationType)
          bindString(10, VeterinarianEntity.registrationValue)
          bindString(11, VeterinarianEntity.phoneNumbers)
          bindString(12, VeterinarianEntity.extraData)
          bindString(13, VeterinarianEntity.userId?.let { VeterinarianEntityAdapter.userIdAdapter.encode(it) })
        }
    notifyQueries(-2099040476) { emit ->
      emit("VeterinarianEntity")
    }
  }

  /**
   * Every column but id is overwritten, the sync columns included.
   */
  public fun updateVeterinarian(
    name: String,
    email: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    signatureUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    userId: Uuid?,
    id: Uuid,
  ) {
    // Thirteen SET values followed by the id at 13; passing null for userId unlinks the
    // veterinarian from its user.
    driver.execute(-2044588748, """UPDATE VeterinarianEntity SET name=?, email=?, orgId=?, lastModified=?, deleted=?, signatureUrl=?, serverLastSyncTime=?, syncError=?, registrationType=?, registrationValue=?, phoneNumbers=?, extraData=?, userId=? WHERE id=?""", 14) {
          bindString(0, name)
          bindString(1, email)
          bindString(2, orgId?.let { VeterinarianEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(3, lastModified)
          bindBoolean(4, deleted)
          bindString(5, signatureUrl)
          bindLong(6, serverLastSyncTime)
          bindString(7, syncError)
          bindString(8, registrationType)
          bindString(9, registrationValue)
          bindString(10, phoneNumbers)
          bindString(11, extraData)
          bindString(12, userId?.let { VeterinarianEntityAdapter.userIdAdapter.encode(it) })
          bindString(13, VeterinarianEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-2044588748) { emit ->
      emit("VeterinarianEntity")
    }
  }

  /**
   * A stored sync time means the server has this version, so any earlier sync error is cleared.
   */
  public fun updateVeterinarianSyncTime(serverLastSyncTime: Long, id: Uuid) {
    // Clears syncError together with the time, so a veterinarian confirmed after a rejection no
    // longer shows the earlier error.
    driver.execute(1271863644, """UPDATE VeterinarianEntity SET serverLastSyncTime=?, syncError=NULL WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, VeterinarianEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1271863644) { emit ->
      emit("VeterinarianEntity")
    }
  }

  /**
   * Mirrors the other SyncError updates: serverLastSyncTime keeps its value. The lastModified
   * given decides whether the row counts as a pending upload (above 0) or a failed download (0).
   */
  public fun updateVeterinarianSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(759487833, """UPDATE VeterinarianEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, VeterinarianEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(759487833) { emit ->
      emit("VeterinarianEntity")
    }
  }

  /**
   * The row is kept and flagged; serverLastSyncTime 0 with a new lastModified puts it back in the
   * upload queue.
   */
  public fun updateDeleteStatusFromVeterinarian(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    // Unlike updateVeterinarian, only deleted, lastModified and serverLastSyncTime change, so
    // every other column keeps its stored value.
    driver.execute(1642282395, """UPDATE VeterinarianEntity SET deleted=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, VeterinarianEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1642282395) { emit ->
      emit("VeterinarianEntity")
    }
  }

  /**
   * Resets veterinarians of the organization only; rows with another orgId or a NULL orgId keep
   * their times.
   */
  public fun forceVeterinarianSync(orgId: Uuid) {
    driver.execute(1341820983, """UPDATE VeterinarianEntity SET serverLastSyncTime=0 WHERE orgId=?""", 1) {
          bindString(0, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
        }
    notifyQueries(1341820983) { emit ->
      emit("VeterinarianEntity")
    }
  }

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadVeterinariansToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    name: String,
    email: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    signatureUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    userId: Uuid?,
  ) -> T): Query<T> = LoadVeterinariansToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      VeterinarianEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)?.let { VeterinarianEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)?.let { VeterinarianEntityAdapter.userIdAdapter.decode(it) }
    )
  }

  /**
   * Binds the veterinarian queue query to VeterinarianEntity, skipping the ids given and capping
   * the rows at value.
   */
  public fun loadVeterinariansToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<VeterinarianEntity> = loadVeterinariansToBeUploaded(orgId, id, value, ::VeterinarianEntity)

  /**
   * Non-deleted veterinarians of the organization ordered by name, read with the same
   * fourteen-column layout as loadVeterinarian.
   */
  public fun <T : Any> listNonDeletedVeterinarians(orgId: Uuid, mapper: (
    id: Uuid,
    name: String,
    email: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    signatureUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    userId: Uuid?,
  ) -> T): Query<T> = ListNonDeletedVeterinariansQuery(orgId) { cursor ->
    mapper(
      VeterinarianEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)?.let { VeterinarianEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)?.let { VeterinarianEntityAdapter.userIdAdapter.decode(it) }
    )
  }

  public fun listNonDeletedVeterinarians(orgId: Uuid): Query<VeterinarianEntity> = listNonDeletedVeterinarians(orgId, ::VeterinarianEntity)

  /**
   * Reads the PatientEntityItem view, whose nineteen columns carry the patient together with
   * owner, breed and species names. Ids and species or breed numbers are decoded with
   * PatientEntityAdapter because they come from the patient side. patientLastModified at 18 is
   * read with !!, so a NULL there throws.
   */
  public fun <T : Any> listPatientItems(orgId: Uuid, mapper: (
    patientId: Uuid,
    patientName: String,
    ownerId: Uuid?,
    ownerName: String?,
    ownerNameFromPatient: String?,
    orgId: Uuid?,
    speciesId: Int?,
    breedId: Int?,
    customSpecies: String?,
    customBreed: String?,
    breedPt: String?,
    breedEn: String?,
    breedEs: String?,
    breedVariants: String?,
    speciesPt: String?,
    speciesEn: String?,
    speciesEs: String?,
    patientSyncError: String?,
    patientLastModified: Long,
  ) -> T): Query<T> = ListPatientItemsQuery(orgId) { cursor ->
    mapper(
      PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(7)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!
    )
  }

  /**
   * Binds to PatientEntityItem. The query listens on PatientEntity, BreedEntity, SpeciesEntity and
   * OwnerEntity, so renaming an owner or reloading breeds reruns an observed patient list.
   */
  public fun listPatientItems(orgId: Uuid): Query<PatientEntityItem> = listPatientItems(orgId, ::PatientEntityItem)

  /**
   * Same nineteen-column row, filtered by ownerId instead of orgId. Patients whose ownerId is NULL
   * never appear, even when their free-text ownerName matches the owner.
   */
  public fun <T : Any> listPatientItemsFromOwner(ownerId: Uuid, mapper: (
    patientId: Uuid,
    patientName: String,
    ownerId: Uuid?,
    ownerName: String?,
    ownerNameFromPatient: String?,
    orgId: Uuid?,
    speciesId: Int?,
    breedId: Int?,
    customSpecies: String?,
    customBreed: String?,
    breedPt: String?,
    breedEn: String?,
    breedEs: String?,
    breedVariants: String?,
    speciesPt: String?,
    speciesEn: String?,
    speciesEs: String?,
    patientSyncError: String?,
    patientLastModified: Long,
  ) -> T): Query<T> = ListPatientItemsFromOwnerQuery(ownerId) { cursor ->
    mapper(
      PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(7)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!
    )
  }

  public fun listPatientItemsFromOwner(ownerId: Uuid): Query<PatientEntityItem> = listPatientItemsFromOwner(ownerId, ::PatientEntityItem)

  /**
   * One patient item by id; an id absent from the view gives no row.
   */
  public fun <T : Any> loadPatientItem(patientId: Uuid, mapper: (
    patientId: Uuid,
    patientName: String,
    ownerId: Uuid?,
    ownerName: String?,
    ownerNameFromPatient: String?,
    orgId: Uuid?,
    speciesId: Int?,
    breedId: Int?,
    customSpecies: String?,
    customBreed: String?,
    breedPt: String?,
    breedEn: String?,
    breedEs: String?,
    breedVariants: String?,
    speciesPt: String?,
    speciesEn: String?,
    speciesEs: String?,
    patientSyncError: String?,
    patientLastModified: Long,
  ) -> T): Query<T> = LoadPatientItemQuery(patientId) { cursor ->
    mapper(
      PatientEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(7)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!
    )
  }

  public fun loadPatientItem(patientId: Uuid): Query<PatientEntityItem> = loadPatientItem(patientId, ::PatientEntityItem)

  /**
   * Links a patient to an owner. ownerId is non-null here, so this path cannot unlink one. The
   * patient gets the given lastModified and serverLastSyncTime 0 and returns to the patient upload
   * queue; the owner row is not touched.
   */
  public fun updateOwnerFromPatient(
    ownerId: Uuid,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(-1699639730, """UPDATE PatientEntity SET ownerId=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindString(0, PatientEntityAdapter.ownerIdAdapter.encode(ownerId))
          bindLong(1, lastModified)
          bindString(2, PatientEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1699639730) { emit ->
      emit("PatientEntity")
    }
  }

  /**
   * Non-deleted veterinarians bound to one user within one organization, ordered by name. Both
   * filters must match, so the same user's entries in another organization are not returned.
   */
  public fun <T : Any> listVeterinariansFromUser(orgId: Uuid, userId: Uuid, mapper: (
    id: Uuid,
    name: String,
    email: String?,
    orgId: Uuid?,
    lastModified: Long,
    deleted: Boolean,
    signatureUrl: String?,
    serverLastSyncTime: Long,
    syncError: String?,
    registrationType: String?,
    registrationValue: String?,
    phoneNumbers: String?,
    extraData: String?,
    userId: Uuid?,
  ) -> T): Query<T> = ListVeterinariansFromUserQuery(orgId, userId) { cursor ->
    mapper(
      VeterinarianEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)?.let { VeterinarianEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(4)!!,
      cursor.getBoolean(5)!!,
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)?.let { VeterinarianEntityAdapter.userIdAdapter.decode(it) }
    )
  }

  public fun listVeterinariansFromUser(orgId: Uuid, userId: Uuid): Query<VeterinarianEntity> = listVeterinariansFromUser(orgId, userId, ::VeterinarianEntity)

  /**
   * MAX over no matching rows gives one row holding NULL, so the mapper receives null when
   * nothing of the organization has been synchronized yet.
   */
  public fun <T : Any> loadRecordMaxServerLastSyncTime(orgId: Uuid, recordType: RecordType, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadRecordMaxServerLastSyncTimeQuery(orgId, recordType) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * NIBP, ECG and other record kinds share RecordEntity. This MAX therefore covers only rows of
   * the given recordType, and each type keeps its own newest time; recordType is encoded to a Long
   * before binding.
   */
  public fun loadRecordMaxServerLastSyncTime(orgId: Uuid, recordType: RecordType): Query<LoadRecordMaxServerLastSyncTime> = loadRecordMaxServerLastSyncTime(orgId, recordType, ::LoadRecordMaxServerLastSyncTime)

  /**
   * Ids of one record type holding exactly the given time; a record of another type with the same
   * time is left out.
   */
  public fun listRecordIdsWithServerSyncTime(orgId: Uuid, recordType: RecordType, serverLastSyncTime: Long): Query<Uuid> = ListRecordIdsWithServerSyncTimeQuery(orgId, recordType, serverLastSyncTime) { cursor ->
    RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Rows that could not be saved from a download are kept as placeholders with a syncError and
   * lastModified 0; those are the failed ones.
   */
  public fun loadFailedRecordIds(orgId: Uuid, recordType: RecordType): Query<Uuid> = LoadFailedRecordIdsQuery(orgId, recordType) { cursor ->
    RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Reads the eighteen RecordEntity columns. recordType at 1 is stored as an integer, read with !!
   * and turned into a RecordType by recordTypeAdapter. recordEnd at 7 and dataUploadTimestamp at 9
   * stay nullable; those two NULLs are what listRecordsThatShouldBeUploaded uses to tell running
   * records from records whose data file still waits.
   */
  public fun <T : Any> loadRecord(id: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadRecordQuery(id) { cursor ->
    mapper(
      RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(3)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(4)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(5)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)
    )
  }

  /**
   * Binds to RecordEntity; the tests read dataUrl and patientId from it after uploads and
   * overwrites.
   */
  public fun loadRecord(id: Uuid): Query<RecordEntity> = loadRecord(id, ::RecordEntity)

  /**
   * Checks RecordEntity alone; the matching part row in the anesthetic, NIBP or ECG table is
   * checked by its own exists query.
   */
  public fun recordExists(id: Uuid): Query<Long> = RecordExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes only the shared part of a record. The type-specific row goes into
   * AnestheticRecordEntity, NibpRecordEntity or EcgRecordEntity under the same id, and the view
   * queries read both back, binding that id through RecordEntityAdapter.
   */
  public fun insertRecord(RecordEntity: RecordEntity) {
    // Eighteen values bound 0 to 17. dataUploadTimestamp, dataUrl and dataHash can start NULL and
    // are filled in later by updateRecordDataInfo.
    driver.execute(1632358599, """INSERT INTO RecordEntity (id, recordType, patientId, establishmentId, responsibleId, orgId, recordStart, recordEnd, refCode, dataUploadTimestamp, dataUrl, dataHash, deleted, lastModified, serverLastSyncTime, syncError, metadata, recordExtraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 18) {
          bindString(0, RecordEntityAdapter.idAdapter.encode(RecordEntity.id))
          bindLong(1, RecordEntityAdapter.recordTypeAdapter.encode(RecordEntity.recordType))
          bindString(2, RecordEntity.patientId?.let { RecordEntityAdapter.patientIdAdapter.encode(it) })
          bindString(3, RecordEntity.establishmentId?.let { RecordEntityAdapter.establishmentIdAdapter.encode(it) })
          bindString(4, RecordEntity.responsibleId?.let { RecordEntityAdapter.responsibleIdAdapter.encode(it) })
          bindString(5, RecordEntity.orgId?.let { RecordEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(6, RecordEntity.recordStart)
          bindLong(7, RecordEntity.recordEnd)
          bindString(8, RecordEntity.refCode)
          bindLong(9, RecordEntity.dataUploadTimestamp)
          bindString(10, RecordEntity.dataUrl)
          bindString(11, RecordEntity.dataHash)
          bindBoolean(12, RecordEntity.deleted)
          bindLong(13, RecordEntity.lastModified)
          bindLong(14, RecordEntity.serverLastSyncTime)
          bindString(15, RecordEntity.syncError)
          bindString(16, RecordEntity.metadata)
          bindString(17, RecordEntity.recordExtraData)
        }
    notifyQueries(1632358599) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * Every column but id is overwritten, the sync columns included.
   */
  public fun updateBaseRecord(
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
    id: Uuid,
  ) {
    // Replaces every RecordEntity column, including recordType and the data file columns. A caller
    // passing old dataUrl, dataHash or dataUploadTimestamp values therefore overwrites what
    // updateRecordDataInfo stored.
    driver.execute(-1989895672, """UPDATE RecordEntity SET recordType=?, patientId=?, establishmentId=?, responsibleId=?, orgId=?, recordStart=?, recordEnd=?, refCode=?, dataUploadTimestamp=?, dataUrl=?, dataHash=?, deleted=?, lastModified=?, serverLastSyncTime=?, syncError=?, metadata=?, recordExtraData=? WHERE id=?""", 18) {
          bindLong(0, RecordEntityAdapter.recordTypeAdapter.encode(recordType))
          bindString(1, patientId?.let { RecordEntityAdapter.patientIdAdapter.encode(it) })
          bindString(2, establishmentId?.let { RecordEntityAdapter.establishmentIdAdapter.encode(it) })
          bindString(3, responsibleId?.let { RecordEntityAdapter.responsibleIdAdapter.encode(it) })
          bindString(4, orgId?.let { RecordEntityAdapter.orgIdAdapter.encode(it) })
          bindLong(5, recordStart)
          bindLong(6, recordEnd)
          bindString(7, refCode)
          bindLong(8, dataUploadTimestamp)
          bindString(9, dataUrl)
          bindString(10, dataHash)
          bindBoolean(11, deleted)
          bindLong(12, lastModified)
          bindLong(13, serverLastSyncTime)
          bindString(14, syncError)
          bindString(15, metadata)
          bindString(16, recordExtraData)
          bindString(17, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1989895672) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * A stored sync time means the server has this version, so any earlier sync error is cleared.
   */
  public fun updateRecordSyncTime(serverLastSyncTime: Long, id: Uuid) {
    // The view queries take serverLastSyncTime from RecordEntity, so confirming the record here
    // also takes its anesthetic, NIBP or ECG part out of that type's ToBeUploaded query.
    driver.execute(1624323071, """UPDATE RecordEntity SET serverLastSyncTime=?, syncError=NULL WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1624323071) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * The part tables have no syncError of their own, so this column is the error the NIBP, ECG and
   * anesthetic views show for a record.
   */
  public fun updateRecordSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(-1199171818, """UPDATE RecordEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1199171818) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * The row is kept and flagged; serverLastSyncTime 0 with a new lastModified puts it back in the
   * upload queue.
   */
  public fun updateDeleteStatusFromRecord(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    // Flags only the RecordEntity row. The loadAll…Records queries and
    // listRecordsThatShouldBeUploaded filter deleted=0, so a flagged record leaves them, while
    // loads by id still return it.
    driver.execute(-885406594, """UPDATE RecordEntity SET deleted=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-885406594) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * Resets records of every type in the organization in one statement, so each per-type MAX then
   * falls to 0 together.
   */
  public fun forceRecordSync(orgId: Uuid) {
    driver.execute(-80491942, """UPDATE RecordEntity SET serverLastSyncTime=0 WHERE orgId=?""", 1) {
          bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
        }
    notifyQueries(-80491942) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * Only the data file columns change, so storing an upload does not put the record itself back
   * in the upload queue.
   */
  public fun updateRecordDataInfo(
    dataUrl: String?,
    dataHash: String?,
    dataUploadTimestamp: Long?,
    id: Uuid,
  ) {
    // In the tests, storing a URL, a hash and the timestamp 5_000 for a finished record removes it
    // from listRecordsThatShouldBeUploaded. loadNibpRecordsToBeUploaded still returns it, because
    // serverLastSyncTime stays 0. Passing null as dataUploadTimestamp puts a finished record back
    // on the data list.
    driver.execute(1596324719, """UPDATE RecordEntity SET dataUrl=?, dataHash=?, dataUploadTimestamp=? WHERE id=?""", 4) {
          bindString(0, dataUrl)
          bindString(1, dataHash)
          bindLong(2, dataUploadTimestamp)
          bindString(3, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1596324719) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * A non-null recordEnd makes a non-deleted record with no stored upload eligible for
   * listRecordsThatShouldBeUploaded, and setting it back to NULL removes it. Either way the record
   * itself is queued for upload again.
   */
  public fun updateRecordEnd(
    recordEnd: Long?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(818549380, """UPDATE RecordEntity SET recordEnd=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindLong(0, recordEnd)
          bindLong(1, lastModified)
          bindString(2, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(818549380) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * Queues the record without changing any data column. Part updates such as updateNibpRecord
   * write only their own table, and the ToBeUploaded view queries read lastModified and
   * serverLastSyncTime from RecordEntity. This call is therefore what makes a part change count as
   * pending.
   */
  public fun updateRecordLastModified(lastModified: Long, id: Uuid) {
    driver.execute(922830838, """UPDATE RecordEntity SET lastModified=?, serverLastSyncTime=0 WHERE id=?""", 2) {
          bindLong(0, lastModified)
          bindString(1, RecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(922830838) { emit ->
      emit("RecordEntity")
    }
  }

  /**
   * Returns recordStart only; the !! throws on a NULL, and an unknown id gives no row.
   */
  public fun loadRecordStart(id: Uuid): Query<Long> = LoadRecordStartQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A record holding NULL metadata and a missing record both lack a value, so they are told apart
   * only by whether a row comes back.
   */
  public fun <T : Any> loadRecordMetadata(id: Uuid, mapper: (
    metadata: String?,
  ) -> T): Query<T> = LoadRecordMetadataQuery(id) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun loadRecordMetadata(id: Uuid): Query<LoadRecordMetadata> = loadRecordMetadata(id, ::LoadRecordMetadata)

  /**
   * Finished records whose data file has no upload stored yet.
   */
  public fun <T : Any> listRecordsThatShouldBeUploaded(orgId: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = ListRecordsThatShouldBeUploadedQuery(orgId) { cursor ->
    mapper(
      RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(3)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(4)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(5)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getBoolean(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)
    )
  }

  /**
   * The WHERE clause guarantees recordEnd, so the mapper declares it as Long and reads index 7
   * with !!. Deleted records are skipped even when their data was never uploaded, and no ORDER BY
   * is applied.
   */
  public fun listRecordsThatShouldBeUploaded(orgId: Uuid): Query<ListRecordsThatShouldBeUploaded> = listRecordsThatShouldBeUploaded(orgId, ::ListRecordsThatShouldBeUploaded)

  /**
   * Reads thirty-six columns of the RecordEntityItem view. Indexes 0 to 11 are record columns
   * decoded with RecordEntityAdapter, and 12 to 30 the patient, owner, species and breed block,
   * all nullable and decoded with PatientEntityAdapter. Indexes 31 and 32 are the two counts read
   * with !!, and 33 to 35 the establishment name and the responsible veterinarian. The nullable
   * block lets the mapper accept records without patient data.
   */
  public fun <T : Any> listAllNonDeletedRecords(recordOrgId: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    recordStart: Long,
    recordEnd: Long?,
    establishmentId: Uuid?,
    recordOrgId: Uuid?,
    refCode: String?,
    dataUrl: String?,
    dataUploadTimestamp: Long?,
    dataHash: String?,
    recordSyncError: String?,
    recordLastModified: Long,
    patientId: Uuid?,
    patientName: String?,
    ownerId: Uuid?,
    ownerName: String?,
    ownerNameFromPatient: String?,
    orgId: Uuid?,
    speciesId: Int?,
    breedId: Int?,
    customSpecies: String?,
    customBreed: String?,
    breedPt: String?,
    breedEn: String?,
    breedEs: String?,
    breedVariants: String?,
    speciesPt: String?,
    speciesEn: String?,
    speciesEs: String?,
    patientSyncError: String?,
    patientLastModified: Long?,
    numTelemedReports: Long,
    numEcgReports: Long,
    establishmentName: String?,
    responsibleId: Uuid?,
    responsibleName: String?,
  ) -> T): Query<T> = ListAllNonDeletedRecordsQuery(recordOrgId) { cursor ->
    mapper(
      RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(5)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)?.let { PatientEntityAdapter.idAdapter.decode(it) },
      cursor.getString(13),
      cursor.getString(14)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(18)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(19)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getLong(30),
      cursor.getLong(31)!!,
      cursor.getLong(32)!!,
      cursor.getString(33),
      cursor.getString(34)?.let { VeterinarianEntityAdapter.idAdapter.decode(it) },
      cursor.getString(35)
    )
  }

  /**
   * Hands the columns to ListAllNonDeletedRecordsMapper::invoke to build RecordEntityItem. This
   * statement filters only by recordOrgId and returns the newest recordStart first.
   */
  public fun listAllNonDeletedRecords(recordOrgId: Uuid): Query<RecordEntityItem> = listAllNonDeletedRecords(recordOrgId, ListAllNonDeletedRecordsMapper::invoke)

  /**
   * Same thirty-six columns, filtered by patientId and bound with PatientEntityAdapter.idAdapter
   * because index 12 is decoded as a patient id. Records whose patientId is NULL are never
   * returned here.
   */
  public fun <T : Any> listAllNonDeletedRecordsFromPatient(patientId: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    recordStart: Long,
    recordEnd: Long?,
    establishmentId: Uuid?,
    recordOrgId: Uuid?,
    refCode: String?,
    dataUrl: String?,
    dataUploadTimestamp: Long?,
    dataHash: String?,
    recordSyncError: String?,
    recordLastModified: Long,
    patientId: Uuid?,
    patientName: String?,
    ownerId: Uuid?,
    ownerName: String?,
    ownerNameFromPatient: String?,
    orgId: Uuid?,
    speciesId: Int?,
    breedId: Int?,
    customSpecies: String?,
    customBreed: String?,
    breedPt: String?,
    breedEn: String?,
    breedEs: String?,
    breedVariants: String?,
    speciesPt: String?,
    speciesEn: String?,
    speciesEs: String?,
    patientSyncError: String?,
    patientLastModified: Long?,
    numTelemedReports: Long,
    numEcgReports: Long,
    establishmentName: String?,
    responsibleId: Uuid?,
    responsibleName: String?,
  ) -> T): Query<T> = ListAllNonDeletedRecordsFromPatientQuery(patientId) { cursor ->
    mapper(
      RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(5)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)?.let { PatientEntityAdapter.idAdapter.decode(it) },
      cursor.getString(13),
      cursor.getString(14)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(18)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(19)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getLong(30),
      cursor.getLong(31)!!,
      cursor.getLong(32)!!,
      cursor.getString(33),
      cursor.getString(34)?.let { VeterinarianEntityAdapter.idAdapter.decode(it) },
      cursor.getString(35)
    )
  }

  public fun listAllNonDeletedRecordsFromPatient(patientId: Uuid): Query<RecordEntityItem> = listAllNonDeletedRecordsFromPatient(patientId, ListAllNonDeletedRecordsFromPatientMapper::invoke)

  /**
   * One record item by its record id, bound with RecordEntityAdapter; no row when the id is
   * missing from the view.
   */
  public fun <T : Any> loadRecordItem(id: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    recordStart: Long,
    recordEnd: Long?,
    establishmentId: Uuid?,
    recordOrgId: Uuid?,
    refCode: String?,
    dataUrl: String?,
    dataUploadTimestamp: Long?,
    dataHash: String?,
    recordSyncError: String?,
    recordLastModified: Long,
    patientId: Uuid?,
    patientName: String?,
    ownerId: Uuid?,
    ownerName: String?,
    ownerNameFromPatient: String?,
    orgId: Uuid?,
    speciesId: Int?,
    breedId: Int?,
    customSpecies: String?,
    customBreed: String?,
    breedPt: String?,
    breedEn: String?,
    breedEs: String?,
    breedVariants: String?,
    speciesPt: String?,
    speciesEn: String?,
    speciesEs: String?,
    patientSyncError: String?,
    patientLastModified: Long?,
    numTelemedReports: Long,
    numEcgReports: Long,
    establishmentName: String?,
    responsibleId: Uuid?,
    responsibleName: String?,
  ) -> T): Query<T> = LoadRecordItemQuery(id) { cursor ->
    mapper(
      RecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(5)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)?.let { PatientEntityAdapter.idAdapter.decode(it) },
      cursor.getString(13),
      cursor.getString(14)?.let { PatientEntityAdapter.ownerIdAdapter.decode(it) },
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)?.let { PatientEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(18)?.let { PatientEntityAdapter.speciesIdAdapter.decode(it) },
      cursor.getLong(19)?.let { PatientEntityAdapter.breedIdAdapter.decode(it) },
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getLong(30),
      cursor.getLong(31)!!,
      cursor.getLong(32)!!,
      cursor.getString(33),
      cursor.getString(34)?.let { VeterinarianEntityAdapter.idAdapter.decode(it) },
      cursor.getString(35)
    )
  }

  public fun loadRecordItem(id: Uuid): Query<RecordEntityItem> = loadRecordItem(id, SynchronizableQueriesLoadRecordItemFunction)

  /**
   * Checks only AnestheticRecordEntity, so it reports a stored anesthetic part even when no
   * RecordEntity row with that id exists, and the other way round.
   */
  public fun anestheticRecordExists(id: Uuid): Query<Long> = AnestheticRecordExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes the twenty-three anesthetic columns and no sync column. Small numbers such as
   * asaClassification, painScale, state and ventilation are Ints encoded to Long, and crt and
   * temperature are Floats encoded to Double. The surgeon and auxiliary ids are Uuids encoded to
   * text.
   */
  public fun insertAnestheticRecord(AnestheticRecordEntity: AnestheticRecordEntity) {
    driver.execute(1331633983, """INSERT INTO AnestheticRecordEntity (id, anestheticInductionMedication, asaClassification, auxiliary1Id, auxiliary2Id, cardiacFrequency, crt, hoursInFasting, hydrationLevel, painScale, postAnestheticComments, postAnestheticMedication, preEvalDrugs, preEvalExams, preanestheticMedication, procedureDescription, regionalBlock, respiratoryFrequency, state, surgeonId, temperature, ventilation, extraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 23) {
          bindString(0, AnestheticRecordEntityAdapter.idAdapter.encode(AnestheticRecordEntity.id))
          bindString(1, AnestheticRecordEntity.anestheticInductionMedication)
          bindLong(2, AnestheticRecordEntity.asaClassification?.let { AnestheticRecordEntityAdapter.asaClassificationAdapter.encode(it) })
          bindString(3, AnestheticRecordEntity.auxiliary1Id?.let { AnestheticRecordEntityAdapter.auxiliary1IdAdapter.encode(it) })
          bindString(4, AnestheticRecordEntity.auxiliary2Id?.let { AnestheticRecordEntityAdapter.auxiliary2IdAdapter.encode(it) })
          bindLong(5, AnestheticRecordEntity.cardiacFrequency?.let { AnestheticRecordEntityAdapter.cardiacFrequencyAdapter.encode(it) })
          bindDouble(6, AnestheticRecordEntity.crt?.let { AnestheticRecordEntityAdapter.crtAdapter.encode(it) })
          bindLong(7, AnestheticRecordEntity.hoursInFasting?.let { AnestheticRecordEntityAdapter.hoursInFastingAdapter.encode(it) })
          bindLong(8, AnestheticRecordEntity.hydrationLevel?.let { AnestheticRecordEntityAdapter.hydrationLevelAdapter.encode(it) })
          bindLong(9, AnestheticRecordEntity.painScale?.let { AnestheticRecordEntityAdapter.painScaleAdapter.encode(it) })
          bindString(10, AnestheticRecordEntity.postAnestheticComments)
          bindString(11, AnestheticRecordEntity.postAnestheticMedication)
          bindString(12, AnestheticRecordEntity.preEvalDrugs)
          bindString(13, AnestheticRecordEntity.preEvalExams)
          bindString(14, AnestheticRecordEntity.preanestheticMedication)
          bindString(15, AnestheticRecordEntity.procedureDescription)
          bindString(16, AnestheticRecordEntity.regionalBlock)
          bindLong(17, AnestheticRecordEntity.respiratoryFrequency?.let { AnestheticRecordEntityAdapter.respiratoryFrequencyAdapter.encode(it) })
          bindLong(18, AnestheticRecordEntity.state?.let { AnestheticRecordEntityAdapter.stateAdapter.encode(it) })
          bindString(19, AnestheticRecordEntity.surgeonId?.let { AnestheticRecordEntityAdapter.surgeonIdAdapter.encode(it) })
          bindDouble(20, AnestheticRecordEntity.temperature?.let { AnestheticRecordEntityAdapter.temperatureAdapter.encode(it) })
          bindLong(21, AnestheticRecordEntity.ventilation?.let { AnestheticRecordEntityAdapter.ventilationAdapter.encode(it) })
          bindString(22, AnestheticRecordEntity.extraData)
        }
    notifyQueries(1331633983) { emit ->
      emit("AnestheticRecordEntity")
    }
  }

  /**
   * Replaces every anesthetic column for the id but leaves RecordEntity alone. The change reaches
   * loadAnestheticRecordsToBeUploaded only once the record's lastModified and serverLastSyncTime
   * are reset as well, for instance through updateRecordLastModified.
   */
  public fun updateAnestheticRecord(
    anestheticInductionMedication: String?,
    asaClassification: Int?,
    auxiliary1Id: Uuid?,
    auxiliary2Id: Uuid?,
    cardiacFrequency: Int?,
    crt: Float?,
    hoursInFasting: Int?,
    hydrationLevel: Int?,
    painScale: Int?,
    postAnestheticComments: String?,
    postAnestheticMedication: String?,
    preEvalDrugs: String?,
    preEvalExams: String?,
    preanestheticMedication: String?,
    procedureDescription: String?,
    regionalBlock: String?,
    respiratoryFrequency: Int?,
    state: Int?,
    surgeonId: Uuid?,
    temperature: Float?,
    ventilation: Int?,
    extraData: String?,
    id: Uuid,
  ) {
    driver.execute(-1126140593, """UPDATE AnestheticRecordEntity SET anestheticInductionMedication=?, asaClassification=?, auxiliary1Id=?, auxiliary2Id=?, cardiacFrequency=?, crt=?, hoursInFasting=?, hydrationLevel=?, painScale=?, postAnestheticComments=?, postAnestheticMedication=?, preEvalDrugs=?, preEvalExams=?, preanestheticMedication=?, procedureDescription=?, regionalBlock=?, respiratoryFrequency=?, state=?, surgeonId=?, temperature=?, ventilation=?, extraData=? WHERE id=?""", 23) {
          bindString(0, anestheticInductionMedication)
          bindLong(1, asaClassification?.let { AnestheticRecordEntityAdapter.asaClassificationAdapter.encode(it) })
          bindString(2, auxiliary1Id?.let { AnestheticRecordEntityAdapter.auxiliary1IdAdapter.encode(it) })
          bindString(3, auxiliary2Id?.let { AnestheticRecordEntityAdapter.auxiliary2IdAdapter.encode(it) })
          bindLong(4, cardiacFrequency?.let { AnestheticRecordEntityAdapter.cardiacFrequencyAdapter.encode(it) })
          bindDouble(5, crt?.let { AnestheticRecordEntityAdapter.crtAdapter.encode(it) })
          bindLong(6, hoursInFasting?.let { AnestheticRecordEntityAdapter.hoursInFastingAdapter.encode(it) })
          bindLong(7, hydrationLevel?.let { AnestheticRecordEntityAdapter.hydrationLevelAdapter.encode(it) })
          bindLong(8, painScale?.let { AnestheticRecordEntityAdapter.painScaleAdapter.encode(it) })
          bindString(9, postAnestheticComments)
          bindString(10, postAnestheticMedication)
          bindString(11, preEvalDrugs)
          bindString(12, preEvalExams)
          bindString(13, preanestheticMedication)
          bindString(14, procedureDescription)
          bindString(15, regionalBlock)
          bindLong(16, respiratoryFrequency?.let { AnestheticRecordEntityAdapter.respiratoryFrequencyAdapter.encode(it) })
          bindLong(17, state?.let { AnestheticRecordEntityAdapter.stateAdapter.encode(it) })
          bindString(18, surgeonId?.let { AnestheticRecordEntityAdapter.surgeonIdAdapter.encode(it) })
          bindDouble(19, temperature?.let { AnestheticRecordEntityAdapter.temperatureAdapter.encode(it) })
          bindLong(20, ventilation?.let { AnestheticRecordEntityAdapter.ventilationAdapter.encode(it) })
          bindString(21, extraData)
          bindString(22, AnestheticRecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1126140593) { emit ->
      emit("AnestheticRecordEntity")
    }
  }

  /**
   * Reads forty columns of AnestheticRecordEntityView: 0 to 22 in AnestheticRecordEntity's order,
   * then 23 to 39 the record columns from recordType on, without a second id. The id is bound
   * through RecordEntityAdapter.idAdapter, and the query listens on both tables, so a write to
   * either part reruns it.
   */
  public fun <T : Any> loadAnestheticRecord(id: Uuid, mapper: (
    id: Uuid,
    anestheticInductionMedication: String?,
    asaClassification: Int?,
    auxiliary1Id: Uuid?,
    auxiliary2Id: Uuid?,
    cardiacFrequency: Int?,
    crt: Float?,
    hoursInFasting: Int?,
    hydrationLevel: Int?,
    painScale: Int?,
    postAnestheticComments: String?,
    postAnestheticMedication: String?,
    preEvalDrugs: String?,
    preEvalExams: String?,
    preanestheticMedication: String?,
    procedureDescription: String?,
    regionalBlock: String?,
    respiratoryFrequency: Int?,
    state: Int?,
    surgeonId: Uuid?,
    temperature: Float?,
    ventilation: Int?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadAnestheticRecordQuery(id) { cursor ->
    mapper(
      AnestheticRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getLong(2)?.let { AnestheticRecordEntityAdapter.asaClassificationAdapter.decode(it) },
      cursor.getString(3)?.let { AnestheticRecordEntityAdapter.auxiliary1IdAdapter.decode(it) },
      cursor.getString(4)?.let { AnestheticRecordEntityAdapter.auxiliary2IdAdapter.decode(it) },
      cursor.getLong(5)?.let { AnestheticRecordEntityAdapter.cardiacFrequencyAdapter.decode(it) },
      cursor.getDouble(6)?.let { AnestheticRecordEntityAdapter.crtAdapter.decode(it) },
      cursor.getLong(7)?.let { AnestheticRecordEntityAdapter.hoursInFastingAdapter.decode(it) },
      cursor.getLong(8)?.let { AnestheticRecordEntityAdapter.hydrationLevelAdapter.decode(it) },
      cursor.getLong(9)?.let { AnestheticRecordEntityAdapter.painScaleAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)?.let { AnestheticRecordEntityAdapter.respiratoryFrequencyAdapter.decode(it) },
      cursor.getLong(18)?.let { AnestheticRecordEntityAdapter.stateAdapter.decode(it) },
      cursor.getString(19)?.let { AnestheticRecordEntityAdapter.surgeonIdAdapter.decode(it) },
      cursor.getDouble(20)?.let { AnestheticRecordEntityAdapter.temperatureAdapter.decode(it) },
      cursor.getLong(21)?.let { AnestheticRecordEntityAdapter.ventilationAdapter.decode(it) },
      cursor.getString(22),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(23)!!),
      cursor.getString(24)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(25)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(26)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(27)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(28)!!,
      cursor.getLong(29),
      cursor.getString(30),
      cursor.getLong(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getBoolean(34)!!,
      cursor.getLong(35)!!,
      cursor.getLong(36)!!,
      cursor.getString(37),
      cursor.getString(38),
      cursor.getString(39)
    )
  }

  public fun loadAnestheticRecord(id: Uuid): Query<AnestheticRecordEntityView> = loadAnestheticRecord(id, LoadAnestheticRecordMapper::invoke)

  /**
   * Several ids in one IN list. An empty collection gives IN () and no rows. A repeated id does
   * not repeat its row, since IN only tests membership.
   */
  public fun <T : Any> loadAnestheticRecords(id: Collection<Uuid>, mapper: (
    id: Uuid,
    anestheticInductionMedication: String?,
    asaClassification: Int?,
    auxiliary1Id: Uuid?,
    auxiliary2Id: Uuid?,
    cardiacFrequency: Int?,
    crt: Float?,
    hoursInFasting: Int?,
    hydrationLevel: Int?,
    painScale: Int?,
    postAnestheticComments: String?,
    postAnestheticMedication: String?,
    preEvalDrugs: String?,
    preEvalExams: String?,
    preanestheticMedication: String?,
    procedureDescription: String?,
    regionalBlock: String?,
    respiratoryFrequency: Int?,
    state: Int?,
    surgeonId: Uuid?,
    temperature: Float?,
    ventilation: Int?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadAnestheticRecordsQuery(id) { cursor ->
    mapper(
      AnestheticRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getLong(2)?.let { AnestheticRecordEntityAdapter.asaClassificationAdapter.decode(it) },
      cursor.getString(3)?.let { AnestheticRecordEntityAdapter.auxiliary1IdAdapter.decode(it) },
      cursor.getString(4)?.let { AnestheticRecordEntityAdapter.auxiliary2IdAdapter.decode(it) },
      cursor.getLong(5)?.let { AnestheticRecordEntityAdapter.cardiacFrequencyAdapter.decode(it) },
      cursor.getDouble(6)?.let { AnestheticRecordEntityAdapter.crtAdapter.decode(it) },
      cursor.getLong(7)?.let { AnestheticRecordEntityAdapter.hoursInFastingAdapter.decode(it) },
      cursor.getLong(8)?.let { AnestheticRecordEntityAdapter.hydrationLevelAdapter.decode(it) },
      cursor.getLong(9)?.let { AnestheticRecordEntityAdapter.painScaleAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)?.let { AnestheticRecordEntityAdapter.respiratoryFrequencyAdapter.decode(it) },
      cursor.getLong(18)?.let { AnestheticRecordEntityAdapter.stateAdapter.decode(it) },
      cursor.getString(19)?.let { AnestheticRecordEntityAdapter.surgeonIdAdapter.decode(it) },
      cursor.getDouble(20)?.let { AnestheticRecordEntityAdapter.temperatureAdapter.decode(it) },
      cursor.getLong(21)?.let { AnestheticRecordEntityAdapter.ventilationAdapter.decode(it) },
      cursor.getString(22),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(23)!!),
      cursor.getString(24)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(25)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(26)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(27)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(28)!!,
      cursor.getLong(29),
      cursor.getString(30),
      cursor.getLong(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getBoolean(34)!!,
      cursor.getLong(35)!!,
      cursor.getLong(36)!!,
      cursor.getString(37),
      cursor.getString(38),
      cursor.getString(39)
    )
  }

  public fun loadAnestheticRecords(id: Collection<Uuid>): Query<AnestheticRecordEntityView> = loadAnestheticRecords(id, LoadAnestheticRecordsMapper::invoke)

  /**
   * Non-deleted anesthetic records of the organization. orgId and deleted here are the record
   * columns from the view, so updateDeleteStatusFromRecord is what hides one.
   */
  public fun <T : Any> loadAllAnestheticRecords(orgId: Uuid, mapper: (
    id: Uuid,
    anestheticInductionMedication: String?,
    asaClassification: Int?,
    auxiliary1Id: Uuid?,
    auxiliary2Id: Uuid?,
    cardiacFrequency: Int?,
    crt: Float?,
    hoursInFasting: Int?,
    hydrationLevel: Int?,
    painScale: Int?,
    postAnestheticComments: String?,
    postAnestheticMedication: String?,
    preEvalDrugs: String?,
    preEvalExams: String?,
    preanestheticMedication: String?,
    procedureDescription: String?,
    regionalBlock: String?,
    respiratoryFrequency: Int?,
    state: Int?,
    surgeonId: Uuid?,
    temperature: Float?,
    ventilation: Int?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadAllAnestheticRecordsQuery(orgId) { cursor ->
    mapper(
      AnestheticRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getLong(2)?.let { AnestheticRecordEntityAdapter.asaClassificationAdapter.decode(it) },
      cursor.getString(3)?.let { AnestheticRecordEntityAdapter.auxiliary1IdAdapter.decode(it) },
      cursor.getString(4)?.let { AnestheticRecordEntityAdapter.auxiliary2IdAdapter.decode(it) },
      cursor.getLong(5)?.let { AnestheticRecordEntityAdapter.cardiacFrequencyAdapter.decode(it) },
      cursor.getDouble(6)?.let { AnestheticRecordEntityAdapter.crtAdapter.decode(it) },
      cursor.getLong(7)?.let { AnestheticRecordEntityAdapter.hoursInFastingAdapter.decode(it) },
      cursor.getLong(8)?.let { AnestheticRecordEntityAdapter.hydrationLevelAdapter.decode(it) },
      cursor.getLong(9)?.let { AnestheticRecordEntityAdapter.painScaleAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)?.let { AnestheticRecordEntityAdapter.respiratoryFrequencyAdapter.decode(it) },
      cursor.getLong(18)?.let { AnestheticRecordEntityAdapter.stateAdapter.decode(it) },
      cursor.getString(19)?.let { AnestheticRecordEntityAdapter.surgeonIdAdapter.decode(it) },
      cursor.getDouble(20)?.let { AnestheticRecordEntityAdapter.temperatureAdapter.decode(it) },
      cursor.getLong(21)?.let { AnestheticRecordEntityAdapter.ventilationAdapter.decode(it) },
      cursor.getString(22),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(23)!!),
      cursor.getString(24)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(25)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(26)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(27)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(28)!!,
      cursor.getLong(29),
      cursor.getString(30),
      cursor.getLong(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getBoolean(34)!!,
      cursor.getLong(35)!!,
      cursor.getLong(36)!!,
      cursor.getString(37),
      cursor.getString(38),
      cursor.getString(39)
    )
  }

  public fun loadAllAnestheticRecords(orgId: Uuid): Query<AnestheticRecordEntityView> = loadAllAnestheticRecords(orgId, LoadAllAnestheticRecordsMapper::invoke)

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadAnestheticRecordsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    anestheticInductionMedication: String?,
    asaClassification: Int?,
    auxiliary1Id: Uuid?,
    auxiliary2Id: Uuid?,
    cardiacFrequency: Int?,
    crt: Float?,
    hoursInFasting: Int?,
    hydrationLevel: Int?,
    painScale: Int?,
    postAnestheticComments: String?,
    postAnestheticMedication: String?,
    preEvalDrugs: String?,
    preEvalExams: String?,
    preanestheticMedication: String?,
    procedureDescription: String?,
    regionalBlock: String?,
    respiratoryFrequency: Int?,
    state: Int?,
    surgeonId: Uuid?,
    temperature: Float?,
    ventilation: Int?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadAnestheticRecordsToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      AnestheticRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getLong(2)?.let { AnestheticRecordEntityAdapter.asaClassificationAdapter.decode(it) },
      cursor.getString(3)?.let { AnestheticRecordEntityAdapter.auxiliary1IdAdapter.decode(it) },
      cursor.getString(4)?.let { AnestheticRecordEntityAdapter.auxiliary2IdAdapter.decode(it) },
      cursor.getLong(5)?.let { AnestheticRecordEntityAdapter.cardiacFrequencyAdapter.decode(it) },
      cursor.getDouble(6)?.let { AnestheticRecordEntityAdapter.crtAdapter.decode(it) },
      cursor.getLong(7)?.let { AnestheticRecordEntityAdapter.hoursInFastingAdapter.decode(it) },
      cursor.getLong(8)?.let { AnestheticRecordEntityAdapter.hydrationLevelAdapter.decode(it) },
      cursor.getLong(9)?.let { AnestheticRecordEntityAdapter.painScaleAdapter.decode(it) },
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17)?.let { AnestheticRecordEntityAdapter.respiratoryFrequencyAdapter.decode(it) },
      cursor.getLong(18)?.let { AnestheticRecordEntityAdapter.stateAdapter.decode(it) },
      cursor.getString(19)?.let { AnestheticRecordEntityAdapter.surgeonIdAdapter.decode(it) },
      cursor.getDouble(20)?.let { AnestheticRecordEntityAdapter.temperatureAdapter.decode(it) },
      cursor.getLong(21)?.let { AnestheticRecordEntityAdapter.ventilationAdapter.decode(it) },
      cursor.getString(22),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(23)!!),
      cursor.getString(24)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(25)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(26)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(27)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(28)!!,
      cursor.getLong(29),
      cursor.getString(30),
      cursor.getLong(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getBoolean(34)!!,
      cursor.getLong(35)!!,
      cursor.getLong(36)!!,
      cursor.getString(37),
      cursor.getString(38),
      cursor.getString(39)
    )
  }

  /**
   * Queue test on the view: orgId, serverLastSyncTime and lastModified come from the record part.
   * The excluded ids and the limit are bound after orgId, as in the other ToBeUploaded queries.
   */
  public fun loadAnestheticRecordsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<AnestheticRecordEntityView> = loadAnestheticRecordsToBeUploaded(orgId, id, value, LoadAnestheticRecordsToBeUploadedMapper::invoke)

  /**
   * Checks only NibpRecordEntity and registers on that table, not on RecordEntity.
   */
  public fun nibpRecordExists(id: Uuid): Query<Long> = NibpRecordExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Nine columns, all optional except the id. The three pressure results are stored as text, and
   * presentedResult is a Long bound without an adapter.
   */
  public fun insertNibpRecord(NibpRecordEntity: NibpRecordEntity) {
    driver.execute(1483394672, """INSERT INTO NibpRecordEntity (id, drugsInCourse, comments, conclusion, systolicPressureResult, meanPressureResult, diastolicPressureResult, presentedResult, extraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""", 9) {
          bindString(0, NibpRecordEntityAdapter.idAdapter.encode(NibpRecordEntity.id))
          bindString(1, NibpRecordEntity.drugsInCourse)
          bindString(2, NibpRecordEntity.comments)
          bindString(3, NibpRecordEntity.conclusion)
          bindString(4, NibpRecordEntity.systolicPressureResult)
          bindString(5, NibpRecordEntity.meanPressureResult)
          bindString(6, NibpRecordEntity.diastolicPressureResult)
          bindLong(7, NibpRecordEntity.presentedResult)
          bindString(8, NibpRecordEntity.extraData)
        }
    notifyQueries(1483394672) { emit ->
      emit("NibpRecordEntity")
    }
  }

  /**
   * Rewrites every NIBP column for the id; as with the anesthetic part, no sync column is touched.
   */
  public fun updateNibpRecord(
    drugsInCourse: String?,
    comments: String?,
    conclusion: String?,
    systolicPressureResult: String?,
    meanPressureResult: String?,
    diastolicPressureResult: String?,
    presentedResult: Long?,
    extraData: String?,
    id: Uuid,
  ) {
    driver.execute(-18222976, """UPDATE NibpRecordEntity SET drugsInCourse=?, comments=?, conclusion=?, systolicPressureResult=?, meanPressureResult=?, diastolicPressureResult=?, presentedResult=?, extraData=? WHERE id=?""", 9) {
          bindString(0, drugsInCourse)
          bindString(1, comments)
          bindString(2, conclusion)
          bindString(3, systolicPressureResult)
          bindString(4, meanPressureResult)
          bindString(5, diastolicPressureResult)
          bindLong(6, presentedResult)
          bindString(7, extraData)
          bindString(8, NibpRecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-18222976) { emit ->
      emit("NibpRecordEntity")
    }
  }

  /**
   * Twenty-six columns of NibpRecordEntityView: 0 to 8 the NIBP part, and 9 to 25 the record part
   * from recordType to recordExtraData. deleted at 20, lastModified at 21 and serverLastSyncTime
   * at 22 are read with !!.
   */
  public fun <T : Any> loadNibpRecord(id: Uuid, mapper: (
    id: Uuid,
    drugsInCourse: String?,
    comments: String?,
    conclusion: String?,
    systolicPressureResult: String?,
    meanPressureResult: String?,
    diastolicPressureResult: String?,
    presentedResult: Long?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadNibpRecordQuery(id) { cursor ->
    mapper(
      NibpRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(9)!!),
      cursor.getString(10)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(11)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(12)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(13)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25)
    )
  }

  public fun loadNibpRecord(id: Uuid): Query<NibpRecordEntityView> = loadNibpRecord(id, SynchronizableQueriesLoadNibpRecordFunction)

  /**
   * IN-list form of loadNibpRecord. Only the ids found in the view come back, so a shorter result
   * means some ids had no row there.
   */
  public fun <T : Any> loadNibpRecords(id: Collection<Uuid>, mapper: (
    id: Uuid,
    drugsInCourse: String?,
    comments: String?,
    conclusion: String?,
    systolicPressureResult: String?,
    meanPressureResult: String?,
    diastolicPressureResult: String?,
    presentedResult: Long?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadNibpRecordsQuery(id) { cursor ->
    mapper(
      NibpRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(9)!!),
      cursor.getString(10)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(11)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(12)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(13)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25)
    )
  }

  public fun loadNibpRecords(id: Collection<Uuid>): Query<NibpRecordEntityView> = loadNibpRecords(id, SynchronizableQueriesLoadNibpRecordsFunction)

  /**
   * Non-deleted NIBP records of the organization, filtered on the record part's orgId and deleted
   * flag.
   */
  public fun <T : Any> loadAllNibpRecords(orgId: Uuid, mapper: (
    id: Uuid,
    drugsInCourse: String?,
    comments: String?,
    conclusion: String?,
    systolicPressureResult: String?,
    meanPressureResult: String?,
    diastolicPressureResult: String?,
    presentedResult: Long?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadAllNibpRecordsQuery(orgId) { cursor ->
    mapper(
      NibpRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(9)!!),
      cursor.getString(10)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(11)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(12)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(13)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25)
    )
  }

  public fun loadAllNibpRecords(orgId: Uuid): Query<NibpRecordEntityView> = loadAllNibpRecords(orgId, LoadAllNibpRecordsMapper::invoke)

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadNibpRecordsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    drugsInCourse: String?,
    comments: String?,
    conclusion: String?,
    systolicPressureResult: String?,
    meanPressureResult: String?,
    diastolicPressureResult: String?,
    presentedResult: Long?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadNibpRecordsToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      NibpRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(9)!!),
      cursor.getString(10)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(11)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(12)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(13)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getBoolean(20)!!,
      cursor.getLong(21)!!,
      cursor.getLong(22)!!,
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25)
    )
  }

  /**
   * The tests depend on this: a finished and a running NIBP record both stay in this queue after
   * the finished one's data upload is stored, because updateRecordDataInfo leaves
   * serverLastSyncTime at 0.
   */
  public fun loadNibpRecordsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<NibpRecordEntityView> = loadNibpRecordsToBeUploaded(orgId, id, value, SynchronizableQueriesLoadNibpRecordsToBeUploadedFunction)

  public fun ecgRecordExists(id: Uuid): Query<Long> = EcgRecordExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Five columns; requestorId is optional and encoded through requestorIdAdapter, while the record
   * part and all sync state live in RecordEntity.
   */
  public fun insertEcgRecord(EcgRecordEntity: EcgRecordEntity) {
    driver.execute(-1075374844, """INSERT INTO EcgRecordEntity (id, drugs, comments, requestorId, extraData) VALUES (?, ?, ?, ?, ?)""", 5) {
          bindString(0, EcgRecordEntityAdapter.idAdapter.encode(EcgRecordEntity.id))
          bindString(1, EcgRecordEntity.drugs)
          bindString(2, EcgRecordEntity.comments)
          bindString(3, EcgRecordEntity.requestorId?.let { EcgRecordEntityAdapter.requestorIdAdapter.encode(it) })
          bindString(4, EcgRecordEntity.extraData)
        }
    notifyQueries(-1075374844) { emit ->
      emit("EcgRecordEntity")
    }
  }

  /**
   * Rewrites drugs, comments, requestorId and extraData for the id; passing null for requestorId
   * removes that link.
   */
  public fun updateEcgRecord(
    drugs: String?,
    comments: String?,
    requestorId: Uuid?,
    extraData: String?,
    id: Uuid,
  ) {
    driver.execute(2062774516, """UPDATE EcgRecordEntity SET drugs=?, comments=?, requestorId=?, extraData=? WHERE id=?""", 5) {
          bindString(0, drugs)
          bindString(1, comments)
          bindString(2, requestorId?.let { EcgRecordEntityAdapter.requestorIdAdapter.encode(it) })
          bindString(3, extraData)
          bindString(4, EcgRecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(2062774516) { emit ->
      emit("EcgRecordEntity")
    }
  }

  /**
   * Twenty-two columns of EcgRecordEntityView: 0 to 4 the ECG part and 5 to 21 the record part.
   * The id is bound through RecordEntityAdapter, and the listeners cover both EcgRecordEntity and
   * RecordEntity.
   */
  public fun <T : Any> loadEcgRecord(id: Uuid, mapper: (
    id: Uuid,
    drugs: String?,
    comments: String?,
    requestorId: Uuid?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadEcgRecordQuery(id) { cursor ->
    mapper(
      EcgRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)?.let { EcgRecordEntityAdapter.requestorIdAdapter.decode(it) },
      cursor.getString(4),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(7)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(8)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(9)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getBoolean(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21)
    )
  }

  /**
   * Binds straight to the EcgRecordEntityView constructor.
   */
  public fun loadEcgRecord(id: Uuid): Query<EcgRecordEntityView> = loadEcgRecord(id, ::EcgRecordEntityView)

  /**
   * IN-list load of ECG records; an empty collection returns nothing.
   */
  public fun <T : Any> loadEcgRecords(id: Collection<Uuid>, mapper: (
    id: Uuid,
    drugs: String?,
    comments: String?,
    requestorId: Uuid?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadEcgRecordsQuery(id) { cursor ->
    mapper(
      EcgRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)?.let { EcgRecordEntityAdapter.requestorIdAdapter.decode(it) },
      cursor.getString(4),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(7)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(8)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(9)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getBoolean(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21)
    )
  }

  public fun loadEcgRecords(id: Collection<Uuid>): Query<EcgRecordEntityView> = loadEcgRecords(id, ::EcgRecordEntityView)

  /**
   * Non-deleted ECG records of the organization, read from the view with the record part's orgId.
   */
  public fun <T : Any> loadAllEcgRecords(orgId: Uuid, mapper: (
    id: Uuid,
    drugs: String?,
    comments: String?,
    requestorId: Uuid?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadAllEcgRecordsQuery(orgId) { cursor ->
    mapper(
      EcgRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)?.let { EcgRecordEntityAdapter.requestorIdAdapter.decode(it) },
      cursor.getString(4),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(7)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(8)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(9)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getBoolean(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21)
    )
  }

  public fun loadAllEcgRecords(orgId: Uuid): Query<EcgRecordEntityView> = loadAllEcgRecords(orgId, ::EcgRecordEntityView)

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadEcgRecordsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    drugs: String?,
    comments: String?,
    requestorId: Uuid?,
    extraData: String?,
    recordType: RecordType,
    patientId: Uuid?,
    establishmentId: Uuid?,
    responsibleId: Uuid?,
    orgId: Uuid?,
    recordStart: Long,
    recordEnd: Long?,
    refCode: String?,
    dataUploadTimestamp: Long?,
    dataUrl: String?,
    dataHash: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
    metadata: String?,
    recordExtraData: String?,
  ) -> T): Query<T> = LoadEcgRecordsToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      EcgRecordEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)?.let { EcgRecordEntityAdapter.requestorIdAdapter.decode(it) },
      cursor.getString(4),
      RecordEntityAdapter.recordTypeAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)?.let { RecordEntityAdapter.patientIdAdapter.decode(it) },
      cursor.getString(7)?.let { RecordEntityAdapter.establishmentIdAdapter.decode(it) },
      cursor.getString(8)?.let { RecordEntityAdapter.responsibleIdAdapter.decode(it) },
      cursor.getString(9)?.let { RecordEntityAdapter.orgIdAdapter.decode(it) },
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getBoolean(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21)
    )
  }

  /**
   * ECG queue on the view, with the same exclusion list and limit as the other ToBeUploaded
   * queries.
   */
  public fun loadEcgRecordsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<EcgRecordEntityView> = loadEcgRecordsToBeUploaded(orgId, id, value, ::EcgRecordEntityView)

  /**
   * Changes one NIBP column and nothing else. No sync column moves, but listeners of
   * NibpRecordEntity, which include the NIBP view queries, are notified.
   */
  public fun updateNibpRecordPresentedResult(presentedResult: Long?, id: Uuid) {
    driver.execute(251581111, """UPDATE NibpRecordEntity SET presentedResult=? WHERE id=?""", 2) {
          bindLong(0, presentedResult)
          bindString(1, NibpRecordEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(251581111) { emit ->
      emit("NibpRecordEntity")
    }
  }

  /**
   * MAX over no matching rows gives one row holding NULL, so the mapper receives null when
   * nothing of the organization has been synchronized yet.
   */
  public fun <T : Any> loadEcgReportMaxServerLastSyncTime(orgId: Uuid, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadEcgReportMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Binds the ECG report MAX to its row type. Unlike the record MAX it has no type filter, only
   * orgId.
   */
  public fun loadEcgReportMaxServerLastSyncTime(orgId: Uuid): Query<LoadEcgReportMaxServerLastSyncTime> = loadEcgReportMaxServerLastSyncTime(orgId, ::LoadEcgReportMaxServerLastSyncTime)

  /**
   * Exact-time match on ECG reports of the organization.
   */
  public fun listEcgReportIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> = ListEcgReportIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    EcgReportEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Rows that could not be saved from a download are kept as placeholders with a syncError and
   * lastModified 0; those are the failed ones.
   */
  public fun loadFailedEcgReportIds(orgId: Uuid): Query<Uuid> = LoadFailedEcgReportIdsQuery(orgId) { cursor ->
    EcgReportEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Thirteen columns. orgId at 2 is required and read with !!, as are conclusion at 5 and comments
   * at 6. examId and cardiologistId are optional links, decoded only when present.
   */
  public fun <T : Any> loadEcgReport(id: Uuid, mapper: (
    id: Uuid,
    examId: Uuid?,
    orgId: Uuid,
    reportDate: Long,
    cardiologistId: Uuid?,
    conclusion: String,
    comments: String,
    analysisUrl: String?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadEcgReportQuery(id) { cursor ->
    mapper(
      EcgReportEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { EcgReportEntityAdapter.examIdAdapter.decode(it) },
      EcgReportEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getLong(3)!!,
      cursor.getString(4)?.let { EcgReportEntityAdapter.cardiologistIdAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  public fun loadEcgReport(id: Uuid): Query<EcgReportEntity> = loadEcgReport(id, ::EcgReportEntity)

  public fun ecgReportExists(id: Uuid): Query<Long> = EcgReportExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * orgId is encoded without ?.let because the entity's orgId is non-null; examId and
   * cardiologistId bind NULL when absent.
   */
  public fun insertEcgReport(EcgReportEntity: EcgReportEntity) {
    driver.execute(-1074987545, """INSERT INTO EcgReportEntity (id, examId, orgId, reportDate, cardiologistId, conclusion, comments, analysisUrl, lastModified, deleted, serverLastSyncTime, syncError, extraData) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 13) {
          bindString(0, EcgReportEntityAdapter.idAdapter.encode(EcgReportEntity.id))
          bindString(1, EcgReportEntity.examId?.let { EcgReportEntityAdapter.examIdAdapter.encode(it) })
          bindString(2, EcgReportEntityAdapter.orgIdAdapter.encode(EcgReportEntity.orgId))
          bindLong(3, EcgReportEntity.reportDate)
          bindString(4, EcgReportEntity.cardiologistId?.let { EcgReportEntityAdapter.cardiologistIdAdapter.encode(it) })
          bindString(5, EcgReportEntity.conclusion)
          bindString(6, EcgReportEntity.comments)
          bindString(7, EcgReportEntity.analysisUrl)
          bindLong(8, EcgReportEntity.lastModified)
          bindBoolean(9, EcgReportEntity.deleted)
          bindLong(10, EcgReportEntity.serverLastSyncTime)
          bindString(11, EcgReportEntity.syncError)
          bindString(12, EcgReportEntity.extraData)
        }
    notifyQueries(-1074987545) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * Every column but id is overwritten, the sync columns included.
   */
  public fun updateEcgReport(
    examId: Uuid?,
    orgId: Uuid,
    reportDate: Long,
    cardiologistId: Uuid?,
    conclusion: String,
    comments: String,
    analysisUrl: String?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
    id: Uuid,
  ) {
    // Twelve SET values and the id at 12. orgId cannot be set to NULL through this method, since
    // its parameter is non-null.
    driver.execute(2063161815, """UPDATE EcgReportEntity SET examId=?, orgId=?, reportDate=?, cardiologistId=?, conclusion=?, comments=?, analysisUrl=?, lastModified=?, deleted=?, serverLastSyncTime=?, syncError=?, extraData=? WHERE id=?""", 13) {
          bindString(0, examId?.let { EcgReportEntityAdapter.examIdAdapter.encode(it) })
          bindString(1, EcgReportEntityAdapter.orgIdAdapter.encode(orgId))
          bindLong(2, reportDate)
          bindString(3, cardiologistId?.let { EcgReportEntityAdapter.cardiologistIdAdapter.encode(it) })
          bindString(4, conclusion)
          bindString(5, comments)
          bindString(6, analysisUrl)
          bindLong(7, lastModified)
          bindBoolean(8, deleted)
          bindLong(9, serverLastSyncTime)
          bindString(10, syncError)
          bindString(11, extraData)
          bindString(12, EcgReportEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(2063161815) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * A stored sync time means the server has this version, so any earlier sync error is cleared.
   */
  public fun updateEcgReportSyncTime(serverLastSyncTime: Long, id: Uuid) {
    // Confirms one report and clears its error. lastModified is untouched, so the report leaves
    // loadEcgReportsToBeUploaded once the time is above 0.
    driver.execute(841814783, """UPDATE EcgReportEntity SET serverLastSyncTime=?, syncError=NULL WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, EcgReportEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(841814783) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * Same error bookkeeping as the other tables. lastModified 0 with an error makes a
   * failed-download entry for loadFailedEcgReportIds; above 0 it keeps an upload pending.
   */
  public fun updateEcgReportSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(312875030, """UPDATE EcgReportEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, EcgReportEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(312875030) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * The row is kept and flagged; serverLastSyncTime 0 with a new lastModified puts it back in the
   * upload queue.
   */
  public fun updateDeleteStatusFromEcgReport(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    // The report stays stored with deleted set. listNonDeletedEcgReportsFromExam and
    // loadEcgReportsWithAnalysisToBeUploaded drop it, while loadEcgReport still returns it.
    driver.execute(-508994864, """UPDATE EcgReportEntity SET deleted=?, lastModified=?, serverLastSyncTime=0 WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, EcgReportEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-508994864) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * Takes no organization. The statement has no WHERE clause and no parameters, so every ECG
   * report row in the table returns to serverLastSyncTime 0.
   */
  public fun forceEcgReportSync() {
    // With zero parameters, the execute call carries no binder lambda.
    driver.execute(1069505482, """UPDATE EcgReportEntity SET serverLastSyncTime=0""", 0)
    notifyQueries(1069505482) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * Rows changed locally (lastModified > 0) that the server has not confirmed yet
   * (serverLastSyncTime 0), skipping the ids given and returning at most value rows.
   */
  public fun <T : Any> loadEcgReportsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long, mapper: (
    id: Uuid,
    examId: Uuid?,
    orgId: Uuid,
    reportDate: Long,
    cardiologistId: Uuid?,
    conclusion: String,
    comments: String,
    analysisUrl: String?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadEcgReportsToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      EcgReportEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { EcgReportEntityAdapter.examIdAdapter.decode(it) },
      EcgReportEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getLong(3)!!,
      cursor.getString(4)?.let { EcgReportEntityAdapter.cardiologistIdAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  /**
   * Binds the report queue query to EcgReportEntity; the excluded ids and the limit work as for
   * the other tables.
   */
  public fun loadEcgReportsToBeUploaded(orgId: Uuid, id: Collection<Uuid>, value: Long): Query<EcgReportEntity> = loadEcgReportsToBeUploaded(orgId, id, value, ::EcgReportEntity)

  /**
   * Stores the analysis file location only. lastModified and serverLastSyncTime stay, so recording
   * an uploaded analysis does not queue the report itself.
   */
  public fun updateEcgReportAnalysisUrl(analysisUrl: String?, id: Uuid) {
    driver.execute(-374313316, """UPDATE EcgReportEntity SET analysisUrl=? WHERE id=?""", 2) {
          bindString(0, analysisUrl)
          bindString(1, EcgReportEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-374313316) { emit ->
      emit("EcgReportEntity")
    }
  }

  /**
   * Every non-deleted report of the organization; whether its analysis file needs sending is
   * decided against the local file and the stored analysisUrl.
   */
  public fun <T : Any> loadEcgReportsWithAnalysisToBeUploaded(orgId: Uuid, mapper: (
    id: Uuid,
    examId: Uuid?,
    orgId: Uuid,
    reportDate: Long,
    cardiologistId: Uuid?,
    conclusion: String,
    comments: String,
    analysisUrl: String?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
  ) -> T): Query<T> = LoadEcgReportsWithAnalysisToBeUploadedQuery(orgId) { cursor ->
    mapper(
      EcgReportEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { EcgReportEntityAdapter.examIdAdapter.decode(it) },
      EcgReportEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getLong(3)!!,
      cursor.getString(4)?.let { EcgReportEntityAdapter.cardiologistIdAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12)
    )
  }

  public fun loadEcgReportsWithAnalysisToBeUploaded(orgId: Uuid): Query<EcgReportEntity> = loadEcgReportsWithAnalysisToBeUploaded(orgId, ::EcgReportEntity)

  /**
   * Adds the cardiologist's name as column 13 through a LEFT JOIN on VeterinarianEntity. A report
   * keeps its row with a NULL name when cardiologistId is NULL or no matching veterinarian exists.
   * Reports come oldest first by reportDate.
   */
  public fun <T : Any> listNonDeletedEcgReportsFromExam(examId: Uuid, mapper: (
    id: Uuid,
    examId: Uuid?,
    orgId: Uuid,
    reportDate: Long,
    cardiologistId: Uuid?,
    conclusion: String,
    comments: String,
    analysisUrl: String?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    extraData: String?,
    cardiologistName: String?,
  ) -> T): Query<T> = ListNonDeletedEcgReportsFromExamQuery(examId) { cursor ->
    mapper(
      EcgReportEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { EcgReportEntityAdapter.examIdAdapter.decode(it) },
      EcgReportEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getLong(3)!!,
      cursor.getString(4)?.let { EcgReportEntityAdapter.cardiologistIdAdapter.decode(it) },
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getBoolean(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13)
    )
  }

  /**
   * Binds to ListNonDeletedEcgReportsFromExam, whose cardiologistName is the one column not taken
   * from EcgReportEntity.
   */
  public fun listNonDeletedEcgReportsFromExam(examId: Uuid): Query<ListNonDeletedEcgReportsFromExam> = listNonDeletedEcgReportsFromExam(examId, ::ListNonDeletedEcgReportsFromExam)

  /**
   * This table names its sync column serverSyncTime and has no lastModified. With no request of
   * the organization, the single row holds NULL; in the tests, a request saved with serverSyncTime
   * 77 makes it 77.
   */
  public fun <T : Any> loadTelemedicineReportRequestMaxServerSyncTime(orgId: Uuid, mapper: (
    MAX: Long?,
  ) -> T): Query<T> = LoadTelemedicineReportRequestMaxServerSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun loadTelemedicineReportRequestMaxServerSyncTime(orgId: Uuid): Query<LoadTelemedicineReportRequestMaxServerSyncTime> = loadTelemedicineReportRequestMaxServerSyncTime(orgId, ::LoadTelemedicineReportRequestMaxServerSyncTime)

  /**
   * Twenty-one columns. recordType and requestState are stored as integers and decoded by their
   * adapters, and cancelReason is narrowed to Int. recordId may be NULL, and serverSyncTime at 19
   * is required.
   */
  public fun <T : Any> loadTelemedicineReportRequest(id: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    recordId: Uuid?,
    orgId: Uuid,
    telemedicineCenterId: Uuid,
    requestState: TelemedicineReportRequestState,
    requestDate: Long,
    telemedicineCenterName: String,
    isUrgent: Boolean,
    analystId: Uuid?,
    analystName: String?,
    cancelReason: Int?,
    cancelComment: String?,
    cancelDate: Long?,
    reportUrl: String?,
    reportComment: String?,
    reportConclusion: String?,
    reportDate: Long?,
    reportChatRoomUrl: String?,
    serverSyncTime: Long,
    syncError: String?,
  ) -> T): Query<T> = LoadTelemedicineReportRequestQuery(id) { cursor ->
    mapper(
      TelemedicineReportRequestEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      TelemedicineReportRequestEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)?.let { TelemedicineReportRequestEntityAdapter.recordIdAdapter.decode(it) },
      TelemedicineReportRequestEntityAdapter.orgIdAdapter.decode(cursor.getString(3)!!),
      TelemedicineReportRequestEntityAdapter.telemedicineCenterIdAdapter.decode(cursor.getString(4)!!),
      TelemedicineReportRequestEntityAdapter.requestStateAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getString(9)?.let { TelemedicineReportRequestEntityAdapter.analystIdAdapter.decode(it) },
      cursor.getString(10),
      cursor.getLong(11)?.let { TelemedicineReportRequestEntityAdapter.cancelReasonAdapter.decode(it) },
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)
    )
  }

  public fun loadTelemedicineReportRequest(id: Uuid): Query<TelemedicineReportRequestEntity> = loadTelemedicineReportRequest(id, ::TelemedicineReportRequestEntity)

  /**
   * Requests of the organization with syncError set. The WHERE clause guarantees a value, so index
   * 20 is read with !! and the mapper's syncError is a non-null String.
   */
  public fun <T : Any> loadTelemedicineReportRequestsWithError(orgId: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    recordId: Uuid?,
    orgId: Uuid,
    telemedicineCenterId: Uuid,
    requestState: TelemedicineReportRequestState,
    requestDate: Long,
    telemedicineCenterName: String,
    isUrgent: Boolean,
    analystId: Uuid?,
    analystName: String?,
    cancelReason: Int?,
    cancelComment: String?,
    cancelDate: Long?,
    reportUrl: String?,
    reportComment: String?,
    reportConclusion: String?,
    reportDate: Long?,
    reportChatRoomUrl: String?,
    serverSyncTime: Long,
    syncError: String,
  ) -> T): Query<T> = LoadTelemedicineReportRequestsWithErrorQuery(orgId) { cursor ->
    mapper(
      TelemedicineReportRequestEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      TelemedicineReportRequestEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)?.let { TelemedicineReportRequestEntityAdapter.recordIdAdapter.decode(it) },
      TelemedicineReportRequestEntityAdapter.orgIdAdapter.decode(cursor.getString(3)!!),
      TelemedicineReportRequestEntityAdapter.telemedicineCenterIdAdapter.decode(cursor.getString(4)!!),
      TelemedicineReportRequestEntityAdapter.requestStateAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getString(9)?.let { TelemedicineReportRequestEntityAdapter.analystIdAdapter.decode(it) },
      cursor.getString(10),
      cursor.getLong(11)?.let { TelemedicineReportRequestEntityAdapter.cancelReasonAdapter.decode(it) },
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)!!
    )
  }

  public fun loadTelemedicineReportRequestsWithError(orgId: Uuid): Query<LoadTelemedicineReportRequestsWithError> = loadTelemedicineReportRequestsWithError(orgId, ::LoadTelemedicineReportRequestsWithError)

  /**
   * Requests made for one record, oldest requestDate first; a request whose recordId is NULL is
   * never listed.
   */
  public fun <T : Any> listTelemedicineReportRequestsFromRecord(recordId: Uuid, mapper: (
    id: Uuid,
    recordType: RecordType,
    recordId: Uuid?,
    orgId: Uuid,
    telemedicineCenterId: Uuid,
    requestState: TelemedicineReportRequestState,
    requestDate: Long,
    telemedicineCenterName: String,
    isUrgent: Boolean,
    analystId: Uuid?,
    analystName: String?,
    cancelReason: Int?,
    cancelComment: String?,
    cancelDate: Long?,
    reportUrl: String?,
    reportComment: String?,
    reportConclusion: String?,
    reportDate: Long?,
    reportChatRoomUrl: String?,
    serverSyncTime: Long,
    syncError: String?,
  ) -> T): Query<T> = ListTelemedicineReportRequestsFromRecordQuery(recordId) { cursor ->
    mapper(
      TelemedicineReportRequestEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      TelemedicineReportRequestEntityAdapter.recordTypeAdapter.decode(cursor.getLong(1)!!),
      cursor.getString(2)?.let { TelemedicineReportRequestEntityAdapter.recordIdAdapter.decode(it) },
      TelemedicineReportRequestEntityAdapter.orgIdAdapter.decode(cursor.getString(3)!!),
      TelemedicineReportRequestEntityAdapter.telemedicineCenterIdAdapter.decode(cursor.getString(4)!!),
      TelemedicineReportRequestEntityAdapter.requestStateAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getBoolean(8)!!,
      cursor.getString(9)?.let { TelemedicineReportRequestEntityAdapter.analystIdAdapter.decode(it) },
      cursor.getString(10),
      cursor.getLong(11)?.let { TelemedicineReportRequestEntityAdapter.cancelReasonAdapter.decode(it) },
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20)
    )
  }

  public fun listTelemedicineReportRequestsFromRecord(recordId: Uuid): Query<TelemedicineReportRequestEntity> = listTelemedicineReportRequestsFromRecord(recordId, ::TelemedicineReportRequestEntity)

  /**
   * No table refers to these requests, so replacing a row removes nothing else.
   */
  public fun insertOrReplaceTelemedicineReportRequest(TelemedicineReportRequestEntity: TelemedicineReportRequestEntity) {
    // INSERT OR REPLACE removes a row that conflicts on a unique key and inserts the new one. All
    // twenty-one columns, syncError and serverSyncTime included, therefore come from the entity,
    // and nothing of the old row survives.
    driver.execute(-1525194148, """INSERT OR REPLACE INTO TelemedicineReportRequestEntity (id, recordType, recordId, orgId, telemedicineCenterId, requestState, requestDate, telemedicineCenterName, isUrgent, analystId, analystName, cancelReason, cancelComment, cancelDate, reportUrl, reportComment, reportConclusion, reportDate, reportChatRoomUrl, serverSyncTime, syncError) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 21) {
          bindString(0, TelemedicineReportRequestEntityAdapter.idAdapter.encode(TelemedicineReportRequestEntity.id))
          bindLong(1, TelemedicineReportRequestEntityAdapter.recordTypeAdapter.encode(TelemedicineReportRequestEntity.recordType))
          bindString(2, TelemedicineReportRequestEntity.recordId?.let { TelemedicineReportRequestEntityAdapter.recordIdAdapter.encode(it) })
          bindString(3, TelemedicineReportRequestEntityAdapter.orgIdAdapter.encode(TelemedicineReportRequestEntity.orgId))
          bindString(4, TelemedicineReportRequestEntityAdapter.telemedicineCenterIdAdapter.encode(TelemedicineReportRequestEntity.telemedicineCenterId))
          bindLong(5, TelemedicineReportRequestEntityAdapter.requestStateAdapter.encode(TelemedicineReportRequestEntity.requestState))
          bindLong(6, TelemedicineReportRequestEntity.requestDate)
          bindString(7, TelemedicineReportRequestEntity.telemedicineCenterName)
          bindBoolean(8, TelemedicineReportRequestEntity.isUrgent)
          bindString(9, TelemedicineReportRequestEntity.analystId?.let { TelemedicineReportRequestEntityAdapter.analystIdAdapter.encode(it) })
          bindString(10, TelemedicineReportRequestEntity.analystName)
          bindLong(11, TelemedicineReportRequestEntity.cancelReason?.let { TelemedicineReportRequestEntityAdapter.cancelReasonAdapter.encode(it) })
          bindString(12, TelemedicineReportRequestEntity.cancelComment)
          bindLong(13, TelemedicineReportRequestEntity.cancelDate)
          bindString(14, TelemedicineReportRequestEntity.reportUrl)
          bindString(15, TelemedicineReportRequestEntity.reportComment)
          bindString(16, TelemedicineReportRequestEntity.reportConclusion)
          bindLong(17, TelemedicineReportRequestEntity.reportDate)
          bindString(18, TelemedicineReportRequestEntity.reportChatRoomUrl)
          bindLong(19, TelemedicineReportRequestEntity.serverSyncTime)
          bindString(20, TelemedicineReportRequestEntity.syncError)
        }
    notifyQueries(-1525194148) { emit ->
      emit("TelemedicineReportRequestEntity")
    }
  }

  /**
   * Sets or clears the error text only; null takes the request out of
   * loadTelemedicineReportRequestsWithError. serverSyncTime is unchanged, as the tests show with
   * 77 still reported after an error is stored.
   */
  public fun updateTelemedicineReportRequestSyncError(syncError: String?, id: Uuid) {
    driver.execute(1284137532, """UPDATE TelemedicineReportRequestEntity SET syncError=? WHERE id=?""", 2) {
          bindString(0, syncError)
          bindString(1, TelemedicineReportRequestEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1284137532) { emit ->
      emit("TelemedicineReportRequestEntity")
    }
  }

  /**
   * The newest local change of the organization over every synchronized table; null when it has
   * none. The one orgId value is bound once and read by each ?1.
   */
  public fun <T : Any> observeMaxLastModified(orgId: Uuid, mapper: (
    maxLastModified: Long?,
  ) -> T): Query<T> = ObserveMaxLastModifiedQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Each subquery's MAX is NULL for a table without rows of the organization, and the outer MAX
   * skips NULLs. Patients at 3_000, records at 5_000 and nothing else gives 5_000. Placeholder
   * rows count with their lastModified of 0.
   */
  public fun observeMaxLastModified(orgId: Uuid): Query<ObserveMaxLastModified> = observeMaxLastModified(orgId, ObserveMaxLastModifiedConstructor)

  /**
   * Keeps the orgId to bind, and execute encodes and binds it on each run. One instance therefore
   * serves every re-run triggered by EstablishmentEntity notifications.
   */
  private inner class LoadEstablishmentMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    // The fixed SQL text and its number let the driver keep one prepared statement for this query;
    // the trailing 1 is the parameter count.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(402659313, """SELECT MAX(serverLastSyncTime) FROM EstablishmentEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, EstablishmentEntityAdapter.orgIdAdapter.encode(orgId))
    }

    // Labels the query with its statement file and query name, which is what shows when a Query is
    // printed or logged.
    override fun toString(): String = "Synchronizable.sq:loadEstablishmentMaxServerLastSyncTime"
  }

  /**
   * Holds both filter values; orgId binds at 0 and serverLastSyncTime at 1, in placeholder order.
   */
  private inner class ListEstablishmentIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1029411539, """SELECT id FROM EstablishmentEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, EstablishmentEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "Synchronizable.sq:listEstablishmentIdsWithServerSyncTime"
  }

  /**
   * Registered on EstablishmentEntity, so an observed failed list refreshes after any write to the
   * table, such as updateEstablishment overwriting a placeholder's lastModified and syncError.
   */
  private inner class LoadFailedEstablishmentIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(753323425, """SELECT id FROM EstablishmentEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1) {
      bindString(0, EstablishmentEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadFailedEstablishmentIds"
  }

  /**
   * Backs loadEstablishment; the id is its only parameter, encoded with the same idAdapter
   * insertEstablishment used, so stored and searched forms match.
   */
  private inner class LoadEstablishmentQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(292831380, """SELECT * FROM EstablishmentEntity WHERE id=?""", mapper, 1) {
      bindString(0, EstablishmentEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadEstablishment"
  }

  /**
   * Backs establishmentExists. It selects the constant 1 instead of columns, so no row data is
   * read or decoded.
   */
  private inner class EstablishmentExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-330138026, """SELECT 1 FROM EstablishmentEntity WHERE id=?""", mapper, 1) {
      bindString(0, EstablishmentEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:establishmentExists"
  }

  /**
   * Holds the exclusion collection and the limit. Because the SQL text depends on the collection's
   * size, the statement is built inside execute on every run.
   */
  private inner class LoadEstablishmentsToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds a parenthesised list of id.size placeholders. With three excluded
      // ids, the statement has 1 + 3 + 1 = 5 placeholders, the same as 2 + id.size.
      val idIndexes = createArguments(count = id.size)
      // The identifier is null because the text varies with the number of ids, so no single
      // prepared statement can be kept for it.
      return driver.executeQuery(null, """SELECT * FROM EstablishmentEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        // parameterIndex moves across orgId, then each excluded id in the collection's order, then
        // the limit, so the binds follow the placeholders exactly.
        var parameterIndex = 0
        bindString(parameterIndex++, EstablishmentEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, EstablishmentEntityAdapter.idAdapter.encode(id_))
        }
        // The limit binds last because LIMIT ? is the final placeholder; with no excluded ids it
        // sits at index 1.
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadEstablishmentsToBeUploaded"
  }

  /**
   * Backs listNonDeletedEstablishments. deleted=0 compares against the stored boolean, which
   * bindBoolean writes as 0 or 1.
   */
  private inner class ListNonDeletedEstablishmentsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EstablishmentEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1813248515, """SELECT * FROM EstablishmentEntity WHERE orgId=? AND deleted=0 ORDER BY name""", mapper, 1) {
      bindString(0, EstablishmentEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:listNonDeletedEstablishments"
  }

  /**
   * Owner MAX query; it listens on OwnerEntity and binds the encoded orgId at 0.
   */
  private inner class LoadOwnerMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1499294763, """SELECT MAX(serverLastSyncTime) FROM OwnerEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, OwnerEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadOwnerMaxServerLastSyncTime"
  }

  /**
   * Backs listOwnerIdsWithServerSyncTime and selects only id, which the public method decodes with
   * OwnerEntityAdapter.idAdapter.
   */
  private inner class ListOwnerIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1189338863, """SELECT id FROM OwnerEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, OwnerEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "Synchronizable.sq:listOwnerIdsWithServerSyncTime"
  }

  /**
   * Backs loadFailedOwnerIds. A non-null syncError and lastModified 0 must hold together, so a
   * rejected local edit is not listed.
   */
  private inner class LoadFailedOwnerIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-701388923, """SELECT id FROM OwnerEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1) {
      bindString(0, OwnerEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadFailedOwnerIds"
  }

  /**
   * Backs loadOwner with SELECT *, so the mapper's fixed indexes depend on OwnerEntity's column
   * order.
   */
  private inner class LoadOwnerQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1803263536, """SELECT * FROM OwnerEntity WHERE id=?""", mapper, 1) {
      bindString(0, OwnerEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadOwner"
  }

  /**
   * Backs ownerExists, registered on OwnerEntity like every other owner query.
   */
  private inner class OwnerExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1307058958, """SELECT 1 FROM OwnerEntity WHERE id=?""", mapper, 1) {
      bindString(0, OwnerEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:ownerExists"
  }

  /**
   * Owner queue query. It holds orgId, the ids to skip and the limit, and builds its SQL on each
   * run.
   */
  private inner class LoadOwnersToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is built on each execute from the size of id at that moment, so the
      // statement always has one placeholder per excluded id.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM OwnerEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, OwnerEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, OwnerEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadOwnersToBeUploaded"
  }

  /**
   * Owner list ordered by name. The listener on OwnerEntity reruns it after any owner write,
   * including sync-time updates that change no shown field.
   */
  private inner class ListNonDeletedOwnersQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(173814759, """SELECT * FROM OwnerEntity WHERE orgId=? AND deleted=0 ORDER BY name""", mapper, 1) {
      bindString(0, OwnerEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:listNonDeletedOwners"
  }

  /**
   * Patient MAX query on PatientEntity, with the same single-row result as the other MAX queries.
   */
  private inner class LoadPatientMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-14629373, """SELECT MAX(serverLastSyncTime) FROM PatientEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, PatientEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadPatientMaxServerLastSyncTime"
  }

  /**
   * Backs listPatientIdsWithServerSyncTime; both parameters are bound again on each run.
   */
  private inner class ListPatientIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1453079233, """SELECT id FROM PatientEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, PatientEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "Synchronizable.sq:listPatientIdsWithServerSyncTime"
  }

  /**
   * Backs loadFailedPatientIds; a patient saved with lastModified 0 and an error, as in the tests,
   * is what it finds.
   */
  private inner class LoadFailedPatientIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1972295155, """SELECT id FROM PatientEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1) {
      bindString(0, PatientEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadFailedPatientIds"
  }

  /**
   * Backs loadPatient. The id is encoded through the same idAdapter that insertPatient used, so
   * the stored text matches.
   */
  private inner class LoadPatientQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1967215806, """SELECT * FROM PatientEntity WHERE id=?""", mapper, 1) {
      bindString(0, PatientEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadPatient"
  }

  private inner class PatientExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(707123972, """SELECT 1 FROM PatientEntity WHERE id=?""", mapper, 1) {
      bindString(0, PatientEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:patientExists"
  }

  /**
   * Patient queue query. In the tests, one excluded id out of three queued patients gives the
   * other two.
   */
  private inner class LoadPatientsToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      // Placeholder total is 2 + id.size (orgId, the excluded ids and the limit); the test call
      // with one excluded id uses three.
      return driver.executeQuery(null, """SELECT * FROM PatientEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, PatientEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, PatientEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadPatientsToBeUploaded"
  }

  /**
   * Veterinarian MAX query, bound to the encoded orgId at index 0.
   */
  private inner class LoadVeterinarianMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(557916052, """SELECT MAX(serverLastSyncTime) FROM VeterinarianEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadVeterinarianMaxServerLastSyncTime"
  }

  private inner class ListVeterinarianIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-74128800, """SELECT id FROM VeterinarianEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "Synchronizable.sq:listVeterinarianIdsWithServerSyncTime"
  }

  /**
   * Backs loadFailedVeterinarianIds with the same two conditions as the other failed-id queries.
   */
  private inner class LoadFailedVeterinarianIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1420640298, """SELECT id FROM VeterinarianEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1) {
      bindString(0, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadFailedVeterinarianIds"
  }

  /**
   * Backs loadVeterinarian. SELECT * ties the mapper's indexes to VeterinarianEntity's column
   * order, with userId last.
   */
  private inner class LoadVeterinarianQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(591288593, """SELECT * FROM VeterinarianEntity WHERE id=?""", mapper, 1) {
      bindString(0, VeterinarianEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadVeterinarian"
  }

  private inner class VeterinarianExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-173298745, """SELECT 1 FROM VeterinarianEntity WHERE id=?""", mapper, 1) {
      bindString(0, VeterinarianEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:veterinarianExists"
  }

  /**
   * Veterinarian queue query, with the same exclusion list and limit handling as the other tables.
   */
  private inner class LoadVeterinariansToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM VeterinarianEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, VeterinarianEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadVeterinariansToBeUploaded"
  }

  private inner class ListNonDeletedVeterinariansQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1054285150, """SELECT * FROM VeterinarianEntity WHERE orgId=? AND deleted=0 ORDER BY name""", mapper, 1) {
      bindString(0, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:listNonDeletedVeterinarians"
  }

  /**
   * Backs listPatientItems. It registers on four tables rather than one because the
   * PatientEntityItem view reads them, so a change in any of them reruns the list.
   */
  private inner class ListPatientItemsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", listener = listener)
    }

    /**
     * Filters the view by the patient's orgId and sorts by patientName; the orgId is encoded with
     * PatientEntityAdapter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1815289174, """SELECT * FROM PatientEntityItem WHERE orgId=? ORDER BY patientName""", mapper, 1) {
      bindString(0, PatientEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:listPatientItems"
  }

  /**
   * Backs listPatientItemsFromOwner and binds ownerId through PatientEntityAdapter.ownerIdAdapter.
   */
  private inner class ListPatientItemsFromOwnerQuery<out T : Any>(
    public val ownerId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2064304243, """SELECT * FROM PatientEntityItem WHERE ownerId=? ORDER BY patientName""", mapper, 1) {
      bindString(0, PatientEntityAdapter.ownerIdAdapter.encode(ownerId))
    }

    override fun toString(): String = "Synchronizable.sq:listPatientItemsFromOwner"
  }

  /**
   * Backs loadPatientItem, with the same four listener tables as the list queries.
   */
  private inner class LoadPatientItemQuery<out T : Any>(
    public val patientId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1765157237, """SELECT * FROM PatientEntityItem WHERE patientId=?""", mapper, 1) {
      bindString(0, PatientEntityAdapter.idAdapter.encode(patientId))
    }

    override fun toString(): String = "Synchronizable.sq:loadPatientItem"
  }

  /**
   * Backs listVeterinariansFromUser; orgId binds at 0 and userId at 1.
   */
  private inner class ListVeterinariansFromUserQuery<out T : Any>(
    public val orgId: Uuid,
    public val userId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1877882239, """SELECT * FROM VeterinarianEntity WHERE orgId=? AND userId=? AND deleted=0 ORDER BY name""", mapper, 2) {
      bindString(0, VeterinarianEntityAdapter.orgIdAdapter.encode(orgId))
      bindString(1, VeterinarianEntityAdapter.userIdAdapter.encode(userId))
    }

    override fun toString(): String = "Synchronizable.sq:listVeterinariansFromUser"
  }

  /**
   * Record MAX query; orgId and the encoded recordType bind at 0 and 1.
   */
  private inner class LoadRecordMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val recordType: RecordType,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1493095441, """SELECT MAX(serverLastSyncTime) FROM RecordEntity WHERE orgId=? AND recordType=?""", mapper, 2) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, RecordEntityAdapter.recordTypeAdapter.encode(recordType))
    }

    override fun toString(): String = "Synchronizable.sq:loadRecordMaxServerLastSyncTime"
  }

  /**
   * Three parameters: orgId, recordType and the exact time, bound in that order.
   */
  private inner class ListRecordIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val recordType: RecordType,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-801723171, """SELECT id FROM RecordEntity WHERE orgId=? AND recordType=? AND serverLastSyncTime=?""", mapper, 3) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, RecordEntityAdapter.recordTypeAdapter.encode(recordType))
      bindLong(2, serverLastSyncTime)
    }

    override fun toString(): String = "Synchronizable.sq:listRecordIdsWithServerSyncTime"
  }

  /**
   * Failed records of one type; the recordType filter keeps placeholders of other types apart.
   */
  private inner class LoadFailedRecordIdsQuery<out T : Any>(
    public val orgId: Uuid,
    public val recordType: RecordType,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(707999783, """SELECT id FROM RecordEntity WHERE orgId=? AND recordType=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 2) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, RecordEntityAdapter.recordTypeAdapter.encode(recordType))
    }

    override fun toString(): String = "Synchronizable.sq:loadFailedRecordIds"
  }

  private inner class LoadRecordQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(135540852, """SELECT * FROM RecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadRecord"
  }

  private inner class RecordExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1928236950, """SELECT 1 FROM RecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:recordExists"
  }

  /**
   * Backs loadRecordStart and reads a single column, so no adapter is involved.
   */
  private inner class LoadRecordStartQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1748775858, """SELECT recordStart FROM RecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadRecordStart"
  }

  private inner class LoadRecordMetadataQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1594991677, """SELECT metadata FROM RecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadRecordMetadata"
  }

  /**
   * Backs listRecordsThatShouldBeUploaded. It registers only on RecordEntity, since all its
   * conditions are RecordEntity columns.
   */
  private inner class ListRecordsThatShouldBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", listener = listener)
    }

    /**
     * Three conditions decide the data upload: not deleted, recordEnd set and no
     * dataUploadTimestamp yet.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1682928636, """SELECT * FROM RecordEntity WHERE orgId=? AND deleted=0 AND recordEnd IS NOT NULL AND dataUploadTimestamp IS NULL""", mapper, 1) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:listRecordsThatShouldBeUploaded"
  }

  /**
   * Backs listAllNonDeletedRecords. It registers on nine tables because the RecordEntityItem view
   * shows data and counts from them. A new telemedicine request or ECG report therefore reruns the
   * list and can change numTelemedReports or numEcgReports.
   */
  private inner class ListAllNonDeletedRecordsQuery<out T : Any>(
    public val recordOrgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", "PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", "TelemedicineReportRequestEntity", "EcgReportEntity", "EstablishmentEntity", "VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", "PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", "TelemedicineReportRequestEntity", "EcgReportEntity", "EstablishmentEntity", "VeterinarianEntity", listener = listener)
    }

    /**
     * Newest recordStart first; recordOrgId is encoded with RecordEntityAdapter.orgIdAdapter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-822199536, """SELECT * FROM RecordEntityItem WHERE recordOrgId=? ORDER BY recordStart DESC""", mapper, 1) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(recordOrgId))
    }

    override fun toString(): String = "Synchronizable.sq:listAllNonDeletedRecords"
  }

  /**
   * Backs listAllNonDeletedRecordsFromPatient, with the same nine listener tables.
   */
  private inner class ListAllNonDeletedRecordsFromPatientQuery<out T : Any>(
    public val patientId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", "PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", "TelemedicineReportRequestEntity", "EcgReportEntity", "EstablishmentEntity", "VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", "PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", "TelemedicineReportRequestEntity", "EcgReportEntity", "EstablishmentEntity", "VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(709835467, """SELECT * FROM RecordEntityItem WHERE patientId=? ORDER BY recordStart DESC""", mapper, 1) {
      bindString(0, PatientEntityAdapter.idAdapter.encode(patientId))
    }

    override fun toString(): String = "Synchronizable.sq:listAllNonDeletedRecordsFromPatient"
  }

  /**
   * Backs loadRecordItem; the id is encoded with RecordEntityAdapter.idAdapter.
   */
  private inner class LoadRecordItemQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("RecordEntity", "PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", "TelemedicineReportRequestEntity", "EcgReportEntity", "EstablishmentEntity", "VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("RecordEntity", "PatientEntity", "BreedEntity", "SpeciesEntity", "OwnerEntity", "TelemedicineReportRequestEntity", "EcgReportEntity", "EstablishmentEntity", "VeterinarianEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1996372569, """SELECT * FROM RecordEntityItem WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadRecordItem"
  }

  /**
   * Backs anestheticRecordExists and listens on AnestheticRecordEntity only.
   */
  private inner class AnestheticRecordExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AnestheticRecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AnestheticRecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(407236642, """SELECT 1 FROM AnestheticRecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, AnestheticRecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:anestheticRecordExists"
  }

  /**
   * Backs loadAnestheticRecord. Listening on both AnestheticRecordEntity and RecordEntity makes a
   * sync-time update on the record rerun it.
   */
  private inner class LoadAnestheticRecordQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1727427924, """SELECT * FROM AnestheticRecordEntityView WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadAnestheticRecord"
  }

  private inner class LoadAnestheticRecordsQuery<out T : Any>(
    public val id: Collection<Uuid>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      // No fixed parameter comes before the list, hence 0 + id.size. With two ids, two
      // placeholders are bound at 0 and 1.
      return driver.executeQuery(null, """SELECT * FROM AnestheticRecordEntityView WHERE id IN $idIndexes""", mapper, 0 + id.size) {
        var parameterIndex = 0
        id.forEach { id_ ->
          bindString(parameterIndex++, RecordEntityAdapter.idAdapter.encode(id_))
        }
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadAnestheticRecords"
  }

  /**
   * Backs loadAllAnestheticRecords; orgId and deleted are read from the view's record part.
   */
  private inner class LoadAllAnestheticRecordsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1712839308, """SELECT * FROM AnestheticRecordEntityView WHERE orgId=? AND deleted=0""", mapper, 1) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadAllAnestheticRecords"
  }

  private inner class LoadAnestheticRecordsToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AnestheticRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      // The view supplies orgId, serverLastSyncTime and lastModified from the record part, so
      // these conditions follow the RecordEntity state.
      return driver.executeQuery(null, """SELECT * FROM AnestheticRecordEntityView WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, RecordEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, RecordEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadAnestheticRecordsToBeUploaded"
  }

  private inner class NibpRecordExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpRecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpRecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(17776595, """SELECT 1 FROM NibpRecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, NibpRecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:nibpRecordExists"
  }

  /**
   * Backs loadNibpRecord and listens on both the NIBP table and RecordEntity.
   */
  private inner class LoadNibpRecordQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1619947619, """SELECT * FROM NibpRecordEntityView WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadNibpRecord"
  }

  /**
   * Backs loadNibpRecords, with one placeholder per id and no fixed parameter.
   */
  private inner class LoadNibpRecordsQuery<out T : Any>(
    public val id: Collection<Uuid>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM NibpRecordEntityView WHERE id IN $idIndexes""", mapper, 0 + id.size) {
        var parameterIndex = 0
        id.forEach { id_ ->
          bindString(parameterIndex++, RecordEntityAdapter.idAdapter.encode(id_))
        }
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadNibpRecords"
  }

  private inner class LoadAllNibpRecordsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1465218181, """SELECT * FROM NibpRecordEntityView WHERE orgId=? AND deleted=0""", mapper, 1) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadAllNibpRecords"
  }

  /**
   * NIBP queue query; in the tests it returns both the finished and the running record.
   */
  private inner class LoadNibpRecordsToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM NibpRecordEntityView WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, RecordEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, RecordEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadNibpRecordsToBeUploaded"
  }

  private inner class EcgRecordExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgRecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgRecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-793164615, """SELECT 1 FROM EcgRecordEntity WHERE id=?""", mapper, 1) {
      bindString(0, EcgRecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:ecgRecordExists"
  }

  /**
   * Backs loadEcgRecord and listens on both EcgRecordEntity and RecordEntity.
   */
  private inner class LoadEcgRecordQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1872558647, """SELECT * FROM EcgRecordEntityView WHERE id=?""", mapper, 1) {
      bindString(0, RecordEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgRecord"
  }

  /**
   * Backs loadEcgRecords, sized like the other IN-list queries.
   */
  private inner class LoadEcgRecordsQuery<out T : Any>(
    public val id: Collection<Uuid>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM EcgRecordEntityView WHERE id IN $idIndexes""", mapper, 0 + id.size) {
        var parameterIndex = 0
        id.forEach { id_ ->
          bindString(parameterIndex++, RecordEntityAdapter.idAdapter.encode(id_))
        }
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgRecords"
  }

  private inner class LoadAllEcgRecordsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1986310519, """SELECT * FROM EcgRecordEntityView WHERE orgId=? AND deleted=0""", mapper, 1) {
      bindString(0, RecordEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadAllEcgRecords"
  }

  /**
   * ECG record queue query, with the limit bound after the excluded ids.
   */
  private inner class LoadEcgRecordsToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgRecordEntity", "RecordEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM EcgRecordEntityView WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, RecordEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, RecordEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgRecordsToBeUploaded"
  }

  /**
   * ECG report MAX query, filtered by orgId only.
   */
  private inner class LoadEcgReportMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(212493611, """SELECT MAX(serverLastSyncTime) FROM EcgReportEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, EcgReportEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgReportMaxServerLastSyncTime"
  }

  private inner class ListEcgReportIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2111678873, """SELECT id FROM EcgReportEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, EcgReportEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "Synchronizable.sq:listEcgReportIdsWithServerSyncTime"
  }

  /**
   * Backs loadFailedEcgReportIds, listening on EcgReportEntity.
   */
  private inner class LoadFailedEcgReportIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-872125477, """SELECT id FROM EcgReportEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1) {
      bindString(0, EcgReportEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadFailedEcgReportIds"
  }

  private inner class LoadEcgReportQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1872945946, """SELECT * FROM EcgReportEntity WHERE id=?""", mapper, 1) {
      bindString(0, EcgReportEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgReport"
  }

  private inner class EcgReportExistsQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2032683172, """SELECT 1 FROM EcgReportEntity WHERE id=?""", mapper, 1) {
      bindString(0, EcgReportEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:ecgReportExists"
  }

  /**
   * ECG report queue query; orgId binds first and the limit last.
   */
  private inner class LoadEcgReportsToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """SELECT * FROM EcgReportEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        var parameterIndex = 0
        bindString(parameterIndex++, EcgReportEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, EcgReportEntityAdapter.idAdapter.encode(id_))
        }
        bindLong(parameterIndex++, value)
      }
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgReportsToBeUploaded"
  }

  /**
   * Backs loadEcgReportsWithAnalysisToBeUploaded. It filters only orgId and deleted, so every live
   * report of the organization comes back on each run.
   */
  private inner class LoadEcgReportsWithAnalysisToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-574819015, """SELECT * FROM EcgReportEntity WHERE orgId=? AND deleted=0""", mapper, 1) {
      bindString(0, EcgReportEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadEcgReportsWithAnalysisToBeUploaded"
  }

  /**
   * Backs listNonDeletedEcgReportsFromExam. It also listens on VeterinarianEntity, so renaming a
   * cardiologist reruns the list.
   */
  private inner class ListNonDeletedEcgReportsFromExamQuery<out T : Any>(
    public val examId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("EcgReportEntity", "VeterinarianEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EcgReportEntity", "VeterinarianEntity", listener = listener)
    }

    /**
     * The r and v aliases keep the two tables' columns apart. r.* puts all report columns first,
     * in their table order, so cardiologistName lands at index 13.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1197428806, """SELECT r.*, v.name cardiologistName FROM EcgReportEntity r LEFT JOIN VeterinarianEntity v ON r.cardiologistId = v.id WHERE r.examId=? AND r.deleted=0 ORDER BY r.reportDate ASC""", mapper, 1) {
      bindString(0, EcgReportEntityAdapter.examIdAdapter.encode(examId))
    }

    override fun toString(): String = "Synchronizable.sq:listNonDeletedEcgReportsFromExam"
  }

  /**
   * Report request MAX on serverSyncTime, listening on TelemedicineReportRequestEntity.
   */
  private inner class LoadTelemedicineReportRequestMaxServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2098498843, """SELECT MAX(serverSyncTime) FROM TelemedicineReportRequestEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, TelemedicineReportRequestEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadTelemedicineReportRequestMaxServerSyncTime"
  }

  private inner class LoadTelemedicineReportRequestQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1305702348, """SELECT * FROM TelemedicineReportRequestEntity WHERE id=?""", mapper, 1) {
      bindString(0, TelemedicineReportRequestEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "Synchronizable.sq:loadTelemedicineReportRequest"
  }

  /**
   * Backs loadTelemedicineReportRequestsWithError; the syncError filter is what lets the mapper
   * read that column with !!.
   */
  private inner class LoadTelemedicineReportRequestsWithErrorQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(932482275, """SELECT * FROM TelemedicineReportRequestEntity WHERE orgId=? AND syncError IS NOT NULL""", mapper, 1) {
      bindString(0, TelemedicineReportRequestEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:loadTelemedicineReportRequestsWithError"
  }

  /**
   * Backs listTelemedicineReportRequestsFromRecord, binding recordId through recordIdAdapter.
   */
  private inner class ListTelemedicineReportRequestsFromRecordQuery<out T : Any>(
    public val recordId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TelemedicineReportRequestEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(727001202, """SELECT * FROM TelemedicineReportRequestEntity WHERE recordId=? ORDER BY requestDate ASC""", mapper, 1) {
      bindString(0, TelemedicineReportRequestEntityAdapter.recordIdAdapter.encode(recordId))
    }

    override fun toString(): String = "Synchronizable.sq:listTelemedicineReportRequestsFromRecord"
  }

  /**
   * Backs observeMaxLastModified and holds the one orgId used by all nine subqueries.
   */
  private inner class ObserveMaxLastModifiedQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // Registered on the nine tables the statement reads, including NibpResultEntity,
      // MonitorEventEntity and DrugInfusionEntity, which no method here writes. Any write that
      // notifies one of these names on the same driver reruns it.
      driver.addListener("EstablishmentEntity", "OwnerEntity", "PatientEntity", "VeterinarianEntity", "RecordEntity", "EcgReportEntity", "NibpResultEntity", "MonitorEventEntity", "DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("EstablishmentEntity", "OwnerEntity", "PatientEntity", "VeterinarianEntity", "RecordEntity", "EcgReportEntity", "NibpResultEntity", "MonitorEventEntity", "DrugInfusionEntity", listener = listener)
    }

    /**
     * The ?1 placeholders all refer to the first parameter. That is why the statement reads orgId
     * nine times yet passes a parameter count of 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(404252260, """SELECT MAX(lastModified) AS maxLastModified FROM (SELECT MAX(lastModified) AS lastModified FROM EstablishmentEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM OwnerEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM PatientEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM VeterinarianEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM RecordEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM EcgReportEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM NibpResultEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM MonitorEventEntity WHERE orgId=?1 UNION ALL SELECT MAX(lastModified) AS lastModified FROM DrugInfusionEntity WHERE orgId=?1)""", mapper, 1) {
      // orgId is encoded with OrganizationAdapter.idAdapter rather than one of the table adapters,
      // and binds at index 0, which ?1 refers to.
      bindString(0, OrganizationAdapter.idAdapter.encode(orgId))
    }

    override fun toString(): String = "Synchronizable.sq:observeMaxLastModified"
  }
}
