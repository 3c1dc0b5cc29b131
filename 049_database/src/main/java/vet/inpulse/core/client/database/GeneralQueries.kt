/*
 * Wraps SQLDelight statements for organization users, organizations, per-organization
 * configuration values and bulk moves of patients, veterinarians, establishments and records
 * between organizations. Each read returns a Query whose private inner class binds the parameters,
 * runs the SQL through the shared driver and registers listeners on the table it reads. Each write
 * executes directly and then calls notifyQueries with table names, so listeners on those tables
 * re-run. The constructor adapters encode Uuid values to strings before binding and decode them
 * after reading, so each encode must round-trip through its decode.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import kotlin.uuid.Uuid

public class GeneralQueries(
  driver: SqlDriver,
  private val OrganizationUserAdapter: OrganizationUser.Adapter,
  private val OrganizationAdapter: Organization.Adapter,
  private val OrgConfigurationEntityAdapter: OrgConfigurationEntity.Adapter,
  private val PatientEntityAdapter: PatientEntity.Adapter,
  private val VeterinarianEntityAdapter: VeterinarianEntity.Adapter,
  private val EstablishmentEntityAdapter: EstablishmentEntity.Adapter,
  private val RecordEntityAdapter: RecordEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads column 0 as the account id and column 1 as the encoded organization id; the !! calls
   * throw if either column comes back NULL.
   */
  public fun <T : Any> loadUserByAccountId(userAccountId: String,
      mapper: (userAccountId: String, organizationId: Uuid) -> T): Query<T> =
      LoadUserByAccountIdQuery(userAccountId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      OrganizationUserAdapter.organizationIdAdapter.decode(cursor.getString(1)!!)
    )
  }

  /**
   * Builds OrganizationUser rows by passing the row constructor as the mapper to the generic
   * overload above.
   */
  public fun loadUserByAccountId(userAccountId: String): Query<OrganizationUser> =
      loadUserByAccountId(userAccountId) { userAccountId_, organizationId ->
    OrganizationUser(
      userAccountId_,
      organizationId
    )
  }

  /**
   * The result holds only the decoded id, so it just shows whether a row with that id exists.
   */
  public fun loadOrganization(id: Uuid): Query<Uuid> = LoadOrganizationQuery(id) { cursor ->
    OrganizationAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * SELECT * is read only through column 0, which is decoded as the organization id.
   */
  public fun loadAllOrganizations(): Query<Uuid> = Query(422532403, arrayOf("Organization"),
      driver, "General.sq", "loadAllOrganizations", "SELECT * FROM Organization") { cursor ->
    OrganizationAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * The mapper receives the value column as nullable, since cursor.getString(0) is passed without
   * !!.
   */
  public fun <T : Any> loadOrgConfiguration(
    configuration: String,
    organizationId: Uuid?,
    mapper: (value_: String?) -> T,
  ): Query<T> = LoadOrgConfigurationQuery(configuration, organizationId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps each nullable value in a LoadOrgConfiguration object.
   */
  public fun loadOrgConfiguration(configuration: String, organizationId: Uuid?):
      Query<LoadOrgConfiguration> = loadOrgConfiguration(configuration, organizationId) { value_ ->
    LoadOrgConfiguration(
      value_
    )
  }

  public fun saveUser(OrganizationUser: OrganizationUser) {
    // INSERT OR REPLACE removes any row that conflicts on a uniqueness constraint and writes this
    // one, so saving twice updates rather than fails.
    driver.execute(-464835946, """INSERT OR REPLACE INTO OrganizationUser (userAccountId, organizationId) VALUES (?, ?)""",
        2) {
          bindString(0, OrganizationUser.userAccountId)
          bindString(1, OrganizationUserAdapter.organizationIdAdapter.encode(OrganizationUser.organizationId))
        }
    // Only OrganizationUser listeners are notified, so queries on other tables do not re-run.
    notifyQueries(-464835946) { emit ->
      emit("OrganizationUser")
    }
  }

  public fun deleteUser(userAccountId: String) {
    driver.execute(607974468, """DELETE FROM OrganizationUser WHERE userAccountId = ?""", 1) {
          bindString(0, userAccountId)
        }
    notifyQueries(607974468) { emit ->
      emit("OrganizationUser")
    }
  }

  /**
   * Plain INSERT, unlike saveUser, so an id that breaks a constraint makes execute fail instead of
   * replacing the row.
   */
  public fun insertOrganization(Organization: Organization) {
    driver.execute(1239188666, """INSERT INTO Organization (id) VALUES (?)""", 1) {
          bindString(0, OrganizationAdapter.idAdapter.encode(Organization.id))
        }
    notifyQueries(1239188666) { emit ->
      emit("Organization")
    }
  }

  public fun deleteOrganization(id: Uuid) {
    driver.execute(1008430252, """DELETE FROM Organization WHERE id = ?""", 1) {
          bindString(0, OrganizationAdapter.idAdapter.encode(id))
        }
    // Notifies every table listed here, not only Organization, so queries on those tables re-run
    // after the delete.
    notifyQueries(1008430252) { emit ->
      emit("DrugInfusionEntity")
      emit("EstablishmentEntity")
      emit("MonitorEventEntity")
      emit("NibpResultEntity")
      emit("OrgConfigurationEntity")
      emit("Organization")
      emit("OrganizationUser")
      emit("OwnerEntity")
      emit("PatientEntity")
      emit("RecordEntity")
      emit("TelemedicineReportRequestEntity")
      emit("VeterinarianEntity")
    }
  }

  public fun saveOrgConfiguration(OrgConfigurationEntity: OrgConfigurationEntity) {
    driver.execute(-1735348547, """REPLACE INTO OrgConfigurationEntity (organizationId, configuration, value) VALUES (?, ?, ?)""",
        3) {
          // A null organizationId is bound as SQL NULL rather than encoded.
          bindString(0, OrgConfigurationEntity.organizationId?.let {
              OrgConfigurationEntityAdapter.organizationIdAdapter.encode(it) })
          bindString(1, OrgConfigurationEntity.configuration)
          bindString(2, OrgConfigurationEntity.value_)
        }
    notifyQueries(-1735348547) { emit ->
      emit("OrgConfigurationEntity")
    }
  }

  public fun deleteAllOrgConfigurations(organizationId: Uuid?) {
    // The SQL switches to IS when organizationId is null, because = never matches NULL. Null is
    // passed as the statement identifier because the text varies. Example: null gives WHERE
    // organizationId IS ? with NULL bound, which deletes the rows that have no organization.
    driver.execute(null, """DELETE FROM OrgConfigurationEntity WHERE organizationId${if (organizationId == null) " IS " else "="}?""",
        1) {
          bindString(0, organizationId?.let { OrgConfigurationEntityAdapter.organizationIdAdapter.encode(it) })
        }
    notifyQueries(1932056857) { emit ->
      emit("OrgConfigurationEntity")
    }
  }

  /**
   * orgId is the target written by SET and orgId_ is the current value matched in WHERE. Example:
   * orgId_ null and orgId X moves every patient with a NULL orgId to X.
   */
  public fun moveAllPatientsFromOrg(orgId: Uuid?, orgId_: Uuid?) {
    driver.execute(null, """UPDATE PatientEntity SET orgId=? WHERE orgId${if (orgId_ == null) " IS " else "="}?""",
        2) {
          bindString(0, orgId?.let { PatientEntityAdapter.orgIdAdapter.encode(it) })
          bindString(1, orgId_?.let { PatientEntityAdapter.orgIdAdapter.encode(it) })
        }
    // RecordEntity is notified along with PatientEntity, so record queries also re-run after
    // patients move.
    notifyQueries(2132185578) { emit ->
      emit("PatientEntity")
      emit("RecordEntity")
    }
  }

  /**
   * Same pattern as moveAllPatientsFromOrg: orgId is the new value and orgId_ the one matched,
   * with IS used when orgId_ is null.
   */
  public fun moveAllVeterinariansFromOrg(orgId: Uuid?, orgId_: Uuid?) {
    driver.execute(null, """UPDATE VeterinarianEntity SET orgId=? WHERE orgId${if (orgId_ == null) " IS " else "="}?""",
        2) {
          bindString(0, orgId?.let { VeterinarianEntityAdapter.orgIdAdapter.encode(it) })
          bindString(1, orgId_?.let { VeterinarianEntityAdapter.orgIdAdapter.encode(it) })
        }
    notifyQueries(1830284759) { emit ->
      emit("AnestheticRecordEntity")
      emit("EcgRecordEntity")
      emit("EcgReportEntity")
      emit("RecordEntity")
      emit("VeterinarianEntity")
    }
  }

  /**
   * Moves establishments from orgId_ to orgId, using IS when orgId_ is null, then notifies
   * EstablishmentEntity and RecordEntity listeners.
   */
  public fun moveAllEstablishmentsFromOrg(orgId: Uuid?, orgId_: Uuid?) {
    driver.execute(null, """UPDATE EstablishmentEntity SET orgId=? WHERE orgId${if (orgId_ == null) " IS " else "="}?""",
        2) {
          bindString(0, orgId?.let { EstablishmentEntityAdapter.orgIdAdapter.encode(it) })
          bindString(1, orgId_?.let { EstablishmentEntityAdapter.orgIdAdapter.encode(it) })
        }
    notifyQueries(-1736400772) { emit ->
      emit("EstablishmentEntity")
      emit("RecordEntity")
    }
  }

  /**
   * Moves records from orgId_ to orgId; listeners on every table named below are notified
   * afterwards.
   */
  public fun moveAllRecordsFromOrg(orgId: Uuid?, orgId_: Uuid?) {
    driver.execute(null, """UPDATE RecordEntity SET orgId=? WHERE orgId${if (orgId_ == null) " IS " else "="}?""",
        2) {
          bindString(0, orgId?.let { RecordEntityAdapter.orgIdAdapter.encode(it) })
          bindString(1, orgId_?.let { RecordEntityAdapter.orgIdAdapter.encode(it) })
        }
    notifyQueries(-925497990) { emit ->
      emit("AnestheticRecordEntity")
      emit("DrugInfusionEntity")
      emit("EcgRecordEntity")
      emit("MonitorEventEntity")
      emit("NibpRecordEntity")
      emit("NibpResultEntity")
      emit("RecordEntity")
      emit("TelemedicineReportRequestEntity")
    }
  }

  /**
   * Registers listeners on OrganizationUser, the table that saveUser, deleteUser and
   * deleteOrganization notify, so results refresh after those writes.
   */
  private inner class LoadUserByAccountIdQuery<out T : Any>(
    public val userAccountId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("OrganizationUser", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("OrganizationUser", listener = listener)
    }

    /**
     * The SQL is fixed, so the numeric identifier is reused on each run; the caller's mapper
     * consumes the cursor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(991330962,
        """SELECT * FROM OrganizationUser WHERE userAccountId = ?""", mapper, 1) {
      bindString(0, userAccountId)
    }

    override fun toString(): String = "General.sq:loadUserByAccountId"
  }

  /**
   * Listens on Organization, which insertOrganization and deleteOrganization notify.
   */
  private inner class LoadOrganizationQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Organization", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Organization", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1154309863, """SELECT * FROM Organization WHERE id = ?""", mapper, 1) {
      // Binds the id through the same adapter that decodes results, so the stored text form must
      // match what encode produces.
      bindString(0, OrganizationAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "General.sq:loadOrganization"
  }

  /**
   * Listens on OrgConfigurationEntity, so saveOrgConfiguration, deleteAllOrgConfigurations and
   * deleteOrganization refresh it.
   */
  private inner class LoadOrgConfigurationQuery<out T : Any>(
    public val configuration: String,
    public val organizationId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("OrgConfigurationEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("OrgConfigurationEntity", listener = listener)
    }

    /**
     * The SQL text is rebuilt with IS or = on each run, depending on whether organizationId is
     * null, so null is passed as the identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT value FROM OrgConfigurationEntity WHERE configuration = ? AND organizationId ${ if (organizationId == null) "IS" else "=" } ?""",
        mapper, 2) {
      bindString(0, configuration)
      // A null organizationId binds SQL NULL, which matches only through the IS form chosen above.
      bindString(1, organizationId?.let { OrgConfigurationEntityAdapter.organizationIdAdapter.encode(it) })
    }

    override fun toString(): String = "General.sq:loadOrgConfiguration"
  }
}
