/*
 * Wires one SQLDelight driver to the database's query objects and defines the SQLite schema at
 * version 7, both for a fresh install and for upgrades of older files. The class extends
 * TransacterImpl for transactions and builds each query object once at construction, giving every
 * one the same driver plus the column adapters its tables need. Schema.create runs the full
 * version-7 DDL in one pass: tables, then views, then indexes. Schema.migrate moves an existing
 * file forward one numbered step at a time through migrateInternal, pausing after chosen versions
 * to run caller callbacks, so create and the chain of steps must end at the same tables, views and
 * indexes.
 */
package vet.inpulse.core.client.database.coreclientdatabase

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.core.client.database.AnestheticRecordEntity
import vet.inpulse.core.client.database.BreedEntity
import vet.inpulse.core.client.database.DatabaseInpulse
import vet.inpulse.core.client.database.DbVersion
import vet.inpulse.core.client.database.DrugClassificationEntity
import vet.inpulse.core.client.database.DrugCombinationEntity
import vet.inpulse.core.client.database.DrugEntity
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.EcgRecordEntity
import vet.inpulse.core.client.database.EcgReportEntity
import vet.inpulse.core.client.database.EstablishmentEntity
import vet.inpulse.core.client.database.GeneralQueries
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.NibpRecordEntity
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.OrgConfigurationEntity
import vet.inpulse.core.client.database.Organization
import vet.inpulse.core.client.database.OrganizationUser
import vet.inpulse.core.client.database.OwnerEntity
import vet.inpulse.core.client.database.PatientEntity
import vet.inpulse.core.client.database.RecordEntity
import vet.inpulse.core.client.database.SpeciesEntity
import vet.inpulse.core.client.database.StaticDataQueries
import vet.inpulse.core.client.database.SynchronizableQueries
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.VeterinarianEntity
import vet.inpulse.core.client.database.recordData.DrugInfusionsQueries
import vet.inpulse.core.client.database.recordData.MonitorEventQueries
import vet.inpulse.core.client.database.recordData.NibpResultQueries

/**
 * Every constructor adapter reaches at least one query object below. The Establishment,
 * Organization, Patient, Record and Veterinarian adapters go to both generalQueries and
 * synchronizableQueries, so changing one of them changes how both read and write those columns.
 * All query objects and the transacter share the one driver, so a transaction opened through this
 * object covers statements issued through any of the query properties.
 */
internal class DatabaseInpulseImpl(
  driver: SqlDriver,
  AnestheticRecordEntityAdapter: AnestheticRecordEntity.Adapter,
  BreedEntityAdapter: BreedEntity.Adapter,
  DbVersionAdapter: DbVersion.Adapter,
  DrugClassificationEntityAdapter: DrugClassificationEntity.Adapter,
  DrugCombinationEntityAdapter: DrugCombinationEntity.Adapter,
  DrugEntityAdapter: DrugEntity.Adapter,
  DrugInfusionEntityAdapter: DrugInfusionEntity.Adapter,
  EcgRecordEntityAdapter: EcgRecordEntity.Adapter,
  EcgReportEntityAdapter: EcgReportEntity.Adapter,
  EstablishmentEntityAdapter: EstablishmentEntity.Adapter,
  MonitorEventEntityAdapter: MonitorEventEntity.Adapter,
  NibpRecordEntityAdapter: NibpRecordEntity.Adapter,
  NibpResultEntityAdapter: NibpResultEntity.Adapter,
  OrgConfigurationEntityAdapter: OrgConfigurationEntity.Adapter,
  OrganizationAdapter: Organization.Adapter,
  OrganizationUserAdapter: OrganizationUser.Adapter,
  OwnerEntityAdapter: OwnerEntity.Adapter,
  PatientEntityAdapter: PatientEntity.Adapter,
  RecordEntityAdapter: RecordEntity.Adapter,
  SpeciesEntityAdapter: SpeciesEntity.Adapter,
  TelemedicineReportRequestEntityAdapter: TelemedicineReportRequestEntity.Adapter,
  VeterinarianEntityAdapter: VeterinarianEntity.Adapter
) : TransacterImpl(driver), DatabaseInpulse {
  /**
   * Built once at construction and kept for the object's lifetime; it receives only the
   * DrugInfusionEntity adapter.
   */
  override val drugInfusionsQueries: DrugInfusionsQueries = DrugInfusionsQueries(driver,
      DrugInfusionEntityAdapter)

  /**
   * Receives seven adapters: organization membership, organization, configuration, and the
   * patient, veterinarian, establishment and record entities. Four of them are the same instances
   * handed to synchronizableQueries.
   */
  override val generalQueries: GeneralQueries = GeneralQueries(driver, OrganizationUserAdapter,
      OrganizationAdapter, OrgConfigurationEntityAdapter, PatientEntityAdapter,
      VeterinarianEntityAdapter, EstablishmentEntityAdapter, RecordEntityAdapter)

  override val monitorEventQueries: MonitorEventQueries = MonitorEventQueries(driver,
      MonitorEventEntityAdapter)

  override val nibpResultQueries: NibpResultQueries = NibpResultQueries(driver,
      NibpResultEntityAdapter)

  /**
   * The tables whose adapters come here (species, breed, drug, classification, combination and
   * DbVersion) carry no lastModified, deleted or sync columns in the schema below, unlike most
   * tables whose adapters go to synchronizableQueries.
   */
  override val staticDataQueries: StaticDataQueries = StaticDataQueries(driver,
      SpeciesEntityAdapter, BreedEntityAdapter, DrugEntityAdapter, DrugClassificationEntityAdapter,
      DrugCombinationEntityAdapter, DbVersionAdapter)

  /**
   * Takes eleven adapters. The OwnerEntity adapter is used only here. The record subtype tables
   * (anesthetic, NIBP, ECG) have their adapters here too, although they have no sync columns of
   * their own and share their id with RecordEntity.
   */
  override val synchronizableQueries: SynchronizableQueries = SynchronizableQueries(driver,
      EstablishmentEntityAdapter, PatientEntityAdapter, OwnerEntityAdapter,
      VeterinarianEntityAdapter, RecordEntityAdapter, AnestheticRecordEntityAdapter,
      NibpRecordEntityAdapter, EcgRecordEntityAdapter, EcgReportEntityAdapter,
      TelemedicineReportRequestEntityAdapter, OrganizationAdapter)

  /**
   * Holds no state: create and migrate act only on the driver passed in, so the schema can be
   * applied to a driver before any DatabaseInpulseImpl is built on it.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create builds this version directly, while migrateInternal's last block is the 6-to-7 step.
    // Both paths must produce the same schema, so a new step needs this number raised by one and
    // the same DDL added to create.
    override val version: Long
      get() = 7

    // Statements run in a fixed order: tables, then the views that read them, then indexes. SQLite
    // resolves FOREIGN KEY targets only when rows are written, so OrganizationUser can be created
    // before Organization. An index needs its table to exist already, and each index name may
    // appear only once in the whole schema. Every call passes no statement identifier and zero
    // bound parameters, and the method returns QueryResult.Unit once all statements have run.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The composite primary key lets each (userAccountId, organizationId) pair appear only once.
      // When foreign keys are enforced, deleting or re-keying an Organization removes or updates
      // its membership rows.
      driver.execute(null, "CREATE TABLE OrganizationUser (\n    userAccountId TEXT NOT NULL,\n    organizationId TEXT NOT NULL,\n    PRIMARY KEY (userAccountId, organizationId),\n    FOREIGN KEY (organizationId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      driver.execute(null, "CREATE TABLE Organization (\n    id TEXT PRIMARY KEY NOT NULL\n)", 0)
      // Keyed by (organizationId, configuration), so an organization holds at most one value per
      // configuration name; value itself may be NULL.
      driver.execute(null, "CREATE TABLE OrgConfigurationEntity (\n    organizationId TEXT,\n    configuration TEXT NOT NULL,\n    value TEXT,\n    PRIMARY KEY (organizationId, configuration),\n    FOREIGN KEY (organizationId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // The label columns and active have defaults, so an insert may omit them, and a row inserted
      // without active gets 1.
      driver.execute(null, "CREATE TABLE SpeciesEntity (\n    id INTEGER PRIMARY KEY NOT NULL,\n    pt TEXT NOT NULL DEFAULT \"\",\n    en TEXT NOT NULL DEFAULT \"\",\n    es TEXT NOT NULL DEFAULT \"\",\n    active INTEGER NOT NULL DEFAULT 1\n)", 0)
      // One row per versionType text key, each holding a single integer version; its adapter goes
      // only to staticDataQueries.
      driver.execute(null, "CREATE TABLE DbVersion (\n    versionType TEXT PRIMARY KEY NOT NULL,\n    version INTEGER NOT NULL\n)", 0)
      // speciesId is required and cascades. With enforcement on, deleting a species deletes its
      // breeds, and through PatientEntity's own cascades the patients pointing at either row.
      // RecordEntity rows for those patients survive with patientId set to NULL.
      driver.execute(null, "CREATE TABLE BreedEntity (\n    id INTEGER PRIMARY KEY NOT NULL,\n    speciesId INTEGER NOT NULL,\n    pt TEXT NOT NULL DEFAULT \"\",\n    en TEXT NOT NULL DEFAULT \"\",\n    es TEXT NOT NULL DEFAULT \"\",\n    rawVariants TEXT NOT NULL DEFAULT \"\",\n    active INTEGER NOT NULL DEFAULT 1,\n    FOREIGN KEY (speciesId) REFERENCES SpeciesEntity (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // pt is the only label column with no default and it may be NULL; the other label and
      // variant columns default when omitted.
      driver.execute(null, "CREATE TABLE DrugEntity (\n    id INTEGER PRIMARY KEY NOT NULL,\n    pt TEXT,\n    variantsPt TEXT DEFAULT \"\",\n    en TEXT DEFAULT \"\",\n    variantsEn TEXT DEFAULT \"\",\n    es TEXT DEFAULT \"\",\n    variantsEs TEXT DEFAULT \"\",\n    active INTEGER NOT NULL DEFAULT 1,\n    classification TEXT NOT NULL DEFAULT \"\",\n    suggestedDosageUnit TEXT NOT NULL DEFAULT \"\"\n)", 0)
      driver.execute(null, "CREATE TABLE DrugClassificationEntity (\n    id INTEGER PRIMARY KEY NOT NULL,\n    pt TEXT DEFAULT \"\",\n    en TEXT DEFAULT \"\",\n    es TEXT DEFAULT \"\"\n)", 0)
      // drugIds is plain text with no foreign key, so deleting a DrugEntity row leaves
      // combinations that list it untouched.
      driver.execute(null, "CREATE TABLE DrugCombinationEntity (\n    id INTEGER PRIMARY KEY NOT NULL,\n    drugIds TEXT NOT NULL DEFAULT \"\",\n    name TEXT\n)", 0)
      // lastModified, deleted and serverLastSyncTime all default to 0, so a new row starts as not
      // deleted with zero timestamps. Deleting the owning Organization removes the establishment
      // when foreign keys are enforced.
      driver.execute(null, "CREATE TABLE EstablishmentEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    name TEXT NOT NULL,\n    address TEXT,\n    legalName TEXT,\n    orgId TEXT,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    logoUrl TEXT,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    registrationType TEXT,\n    registrationValue TEXT,\n    phoneNumbers TEXT,\n    extraData TEXT,\n    FOREIGN KEY (orgId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // Same sync columns and organization cascade as EstablishmentEntity. Patients reference this
      // table through ownerId, so deleting an owner deletes that owner's patients.
      driver.execute(null, "CREATE TABLE OwnerEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    name TEXT NOT NULL,\n    gender INTEGER,\n    email TEXT,\n    address TEXT,\n    orgId TEXT,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    registrationType TEXT,\n    registrationValue TEXT,\n    phoneNumbers TEXT,\n    extraData TEXT,\n    FOREIGN KEY (orgId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // Four cascading references: deleting the breed, species, organization or owner row deletes
      // the patient. The SQL comment inside the string is stored with the table definition.
      // ownerId defaults to NULL, and PatientEntityItem reads the owner's name through it.
      driver.execute(null, "CREATE TABLE PatientEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    name TEXT NOT NULL,\n    ownerName TEXT,  --- deprecated (previous app versions still need this)\n    gender INTEGER,\n    speciesId INTEGER,\n    breedId INTEGER,\n    birthDate INTEGER,\n    weight REAL,\n    orgId TEXT,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    customSpecies TEXT,\n    customBreed TEXT,\n    ownerId TEXT DEFAULT NULL,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    extraData TEXT,\n    FOREIGN KEY (breedId) REFERENCES BreedEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    FOREIGN KEY (speciesId) REFERENCES SpeciesEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    FOREIGN KEY (orgId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    FOREIGN KEY (ownerId) REFERENCES OwnerEntity (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // userId is the column the 5-to-6 step adds. Records, anesthetic roles, ECG requestors and
      // report cardiologists all point here with SET NULL, so deleting a veterinarian blanks those
      // fields and keeps the rows.
      driver.execute(null, "CREATE TABLE VeterinarianEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n\tname TEXT NOT NULL,\n\temail TEXT,\n\torgId TEXT,\n\tlastModified INTEGER NOT NULL DEFAULT 0,\n\tdeleted INTEGER NOT NULL DEFAULT 0,\n\tsignatureUrl TEXT,\n\tserverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    registrationType TEXT,\n    registrationValue TEXT,\n    phoneNumbers TEXT,\n    extraData TEXT,\n    userId TEXT,\n\tFOREIGN KEY (orgId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // Patient, establishment and responsible references use SET NULL, so hard-deleting one of
      // those rows keeps the record with a NULL link. orgId cascades instead. Deleting an
      // organization therefore removes its records and, through their cascades, the subtype rows,
      // reports, requests, events, NIBP results and infusions attached to them.
      driver.execute(null, "CREATE TABLE RecordEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordType INTEGER NOT NULL,\n    patientId TEXT,\n    establishmentId TEXT,\n    responsibleId TEXT,\n    orgId TEXT,\n    recordStart INTEGER NOT NULL,\n    recordEnd INTEGER,\n    refCode TEXT,\n    dataUploadTimestamp INTEGER,\n    dataUrl TEXT,\n    dataHash TEXT,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    metadata TEXT,\n    recordExtraData TEXT,\n    FOREIGN KEY (establishmentId) REFERENCES EstablishmentEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n    FOREIGN KEY (patientId) REFERENCES PatientEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n    FOREIGN KEY (responsibleId) REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n    FOREIGN KEY (orgId) REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE\n)", 0)
      // id is both primary key and a reference to RecordEntity, which makes this a one-to-one
      // extension of a record. With enforcement on, the RecordEntity row must exist first, and
      // deleting it deletes this row.
      driver.execute(null, "CREATE TABLE AnestheticRecordEntity (\n    id TEXT PRIMARY KEY NOT NULL REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\tanestheticInductionMedication TEXT,\n\tasaClassification INTEGER,\n\tauxiliary1Id TEXT,\n\tauxiliary2Id TEXT,\n\tcardiacFrequency INTEGER,\n\tcrt REAL,\n\thoursInFasting INTEGER,\n\thydrationLevel INTEGER,\n\tpainScale INTEGER,\n\tpostAnestheticComments TEXT,\n\tpostAnestheticMedication TEXT,\n\tpreEvalDrugs TEXT,\n\tpreEvalExams TEXT,\n\tpreanestheticMedication TEXT,\n\tprocedureDescription TEXT,\n\tregionalBlock TEXT,\n\trespiratoryFrequency INTEGER,\n\tstate INTEGER,\n\tsurgeonId TEXT,\n\ttemperature REAL,\n\tventilation INTEGER,\n\textraData TEXT,\n\tFOREIGN KEY (auxiliary1Id) REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n\tFOREIGN KEY (auxiliary2Id) REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n\tFOREIGN KEY (surgeonId) REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE\n)", 0)
      // Same one-to-one pattern on RecordEntity's id as AnestheticRecordEntity; the three pressure
      // result columns are stored as text.
      driver.execute(null, "CREATE TABLE NibpRecordEntity (\n    id TEXT PRIMARY KEY NOT NULL REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    drugsInCourse TEXT,\n    comments TEXT,\n    conclusion TEXT,\n    systolicPressureResult TEXT,\n    meanPressureResult TEXT,\n    diastolicPressureResult TEXT,\n    presentedResult INTEGER,\n    extraData TEXT\n)", 0)
      // Same one-to-one pattern. EcgReportEntity points at this table's id, so removing an ECG
      // record cascades to its reports.
      driver.execute(null, "CREATE TABLE EcgRecordEntity (\n    id TEXT PRIMARY KEY NOT NULL REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    drugs TEXT,\n    comments TEXT,\n\trequestorId TEXT,\n\textraData TEXT,\n\tFOREIGN KEY (requestorId) REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE\n)", 0)
      // orgId is required but has no foreign key, so deleting an organization reaches reports only
      // through the chain Organization, RecordEntity, EcgRecordEntity, EcgReportEntity. The 5-to-6
      // step fills orgId for older rows from the owning record.
      driver.execute(null, "CREATE TABLE EcgReportEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    examId TEXT REFERENCES EcgRecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL,\n    reportDate INTEGER NOT NULL,\n    cardiologistId TEXT REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n    conclusion TEXT NOT NULL,\n    comments TEXT NOT NULL,\n    analysisUrl TEXT,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    extraData TEXT\n)", 0)
      // serverSyncTime is NOT NULL with no default, so every insert must supply it; isUrgent
      // defaults to 0. RecordEntityItem counts only rows whose requestState equals 3.
      driver.execute(null, "CREATE TABLE TelemedicineReportRequestEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordType INTEGER NOT NULL,\n    recordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    telemedicineCenterId TEXT NOT NULL,\n    requestState INTEGER NOT NULL,\n    requestDate INTEGER NOT NULL,\n    telemedicineCenterName TEXT NOT NULL,\n    isUrgent INTEGER NOT NULL DEFAULT 0,\n    analystId TEXT,\n    analystName TEXT,\n    cancelReason INTEGER,\n    cancelComment TEXT,\n    cancelDate INTEGER,\n    reportUrl TEXT,\n    reportComment TEXT,\n    reportConclusion TEXT,\n    reportDate INTEGER,\n    reportChatRoomUrl TEXT,\n    serverSyncTime INTEGER NOT NULL,\n    syncError TEXT\n)", 0)
      // Soft delete and sync columns match the other per-record child tables; timestamp must
      // always be given.
      driver.execute(null, "CREATE TABLE MonitorEventEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\teventDescription TEXT,\n\ttimestamp INTEGER NOT NULL,\n\teventType INTEGER,\n\tdeleted INTEGER NOT NULL DEFAULT 0,\n\tlastModified INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT\n)", 0)
      // The nine index columns default to -1 and pulsePerMinute defaults to NULL, so an insert
      // that supplies only values, timestamp and keys is valid. cuffSize, request and
      // algorithmVersion are the columns added by the 2-to-3 step.
      driver.execute(null, "CREATE TABLE NibpResultEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\tsystolicValue INTEGER NOT NULL,\n\tmeanValue INTEGER NOT NULL,\n\tdiastolicValue INTEGER NOT NULL,\n\ttimestamp INTEGER NOT NULL,\n    systolicIndex INTEGER NOT NULL DEFAULT -1,\n    meanIndex INTEGER NOT NULL DEFAULT -1,\n    diastolicIndex INTEGER NOT NULL DEFAULT -1,\n    leftTrimIndex INTEGER NOT NULL DEFAULT -1,\n    rightTrimIndex INTEGER NOT NULL DEFAULT -1,\n    calculatedSystolicIndex INTEGER NOT NULL DEFAULT -1,\n    calculatedMeanIndex INTEGER NOT NULL DEFAULT -1,\n    calculatedDiastolicIndex INTEGER NOT NULL DEFAULT -1,\n    pulsePerMinute INTEGER DEFAULT NULL,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    cuffSize TEXT,\n    request TEXT,\n    algorithmVersion TEXT\n)", 0)
      // drugId is required and cascades, so deleting a DrugEntity row deletes every infusion of
      // that drug when foreign keys are enforced. finalTime may be NULL, while initialTime may
      // not.
      driver.execute(null, "CREATE TABLE DrugInfusionEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n\trecordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\torgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\tamount REAL NOT NULL,\n\tcontinuous INTEGER NOT NULL DEFAULT 0,\n\tdrugId INTEGER NOT NULL REFERENCES DrugEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\tfinalTime INTEGER,\n\tinitialTime INTEGER NOT NULL,\n\ttimeUnit INTEGER,\n\tdosageUnit TEXT,\n\tdeleted INTEGER NOT NULL DEFAULT 0,\n\tlastModified INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT\n)", 0)
      // Left joins keep a patient whose breed, species or owner is missing or unmatched, with NULL
      // label columns instead of dropping the row. Only rows with deleted = 0 appear. Both the
      // owner table's name (ownerName) and the patient's own ownerName column
      // (ownerNameFromPatient) are exposed.
      driver.execute(null, "CREATE VIEW PatientEntityItem AS\n    SELECT\n    p.id patientId,\n    p.name patientName,\n    p.ownerId ownerId,\n    owner.name ownerName,\n    p.ownerName ownerNameFromPatient,\n    p.orgId,\n    p.speciesId,\n    p.breedId,\n    p.customSpecies,\n    p.customBreed,\n    breed.pt breedPt,\n    breed.en breedEn,\n    breed.es breedEs,\n    breed.rawVariants breedVariants,\n    species.pt speciesPt,\n    species.en speciesEn,\n    species.es speciesEs,\n    p.syncError patientSyncError,\n    p.lastModified patientLastModified\n    FROM PatientEntity p\n    LEFT JOIN BreedEntity breed ON p.breedId = breed.id\n    LEFT JOIN SpeciesEntity species ON p.speciesId = species.id\n    LEFT JOIN OwnerEntity owner ON p.ownerId = owner.id\n    WHERE p.deleted = 0", 0)
      // USING (patientId) matches RecordEntity.patientId to the view's alias for p.id. A record
      // whose patient is soft-deleted or missing still appears, with NULL patient columns. COUNT
      // skips the NULLs a non-matching left join yields, so a record with no state-3 requests and
      // no live ECG reports shows 0 for both counts. Putting ecgReport.deleted = 0 in the ON
      // clause rather than WHERE keeps such records in the result.
      driver.execute(null, "CREATE VIEW RecordEntityItem AS\n    SELECT record.id, record.recordType, record.recordStart, record.recordEnd, record.establishmentId,\n    record.orgId recordOrgId, record.refCode, record.dataUrl, record.dataUploadTimestamp, record.dataHash,\n    record.syncError recordSyncError, record.lastModified recordLastModified,\n    patientItem.*,\n    COUNT(telemedRequests.id) numTelemedReports,\n    COUNT(ecgReport.id) numEcgReports,\n    e.name establishmentName,\n    responsible.id responsibleId, responsible.name responsibleName\n    FROM RecordEntity record\n    LEFT JOIN PatientEntityItem patientItem USING (patientId)\n    LEFT JOIN TelemedicineReportRequestEntity telemedRequests ON telemedRequests.recordId = record.id AND telemedRequests.requestState = 3\n    LEFT JOIN EcgReportEntity ecgReport ON record.id = ecgReport.examId AND ecgReport.deleted = 0\n    LEFT JOIN EstablishmentEntity e ON record.establishmentId = e.id\n    LEFT JOIN VeterinarianEntity responsible ON record.responsibleId = responsible.id\n    WHERE record.deleted = 0\n    GROUP BY record.id", 0)
      // The inner join returns only ids present in both tables, and SELECT * gives the subtype
      // columns followed by the record columns.
      driver.execute(null, "CREATE VIEW AnestheticRecordEntityView AS\n    SELECT * FROM AnestheticRecordEntity\n    JOIN RecordEntity USING (id)", 0)
      // Same inner join on the shared id as AnestheticRecordEntityView.
      driver.execute(null, "CREATE VIEW NibpRecordEntityView AS\n    SELECT * FROM NibpRecordEntity\n    JOIN RecordEntity USING (id)", 0)
      // Same inner join on the shared id as AnestheticRecordEntityView.
      driver.execute(null, "CREATE VIEW EcgRecordEntityView AS\n    SELECT * FROM EcgRecordEntity\n    JOIN RecordEntity USING (id)", 0)
      // The indexes cover each orgId, each foreign-key column, and each lastModified and
      // serverLastSyncTime column. Their names are schema-wide, which is why the 5-to-6 step drops
      // some before creating them again on rebuilt tables.
      driver.execute(null, "CREATE INDEX establishment_orgId_Idx ON EstablishmentEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX establishment_lastModified_Idx ON EstablishmentEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX establishment_serverLastSyncTime_Idx ON EstablishmentEntity (serverLastSyncTime)", 0)
      driver.execute(null, "CREATE INDEX owner_orgId_Idx ON OwnerEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX owner_lastModified_Idx ON OwnerEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX owner_serverLastSyncTime_Idx ON OwnerEntity (serverLastSyncTime)", 0)
      driver.execute(null, "CREATE INDEX patient_breedId_Idx ON PatientEntity (breedId)", 0)
      driver.execute(null, "CREATE INDEX patient_speciesId_Idx ON PatientEntity (speciesId)", 0)
      driver.execute(null, "CREATE INDEX patient_orgId_Idx ON PatientEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX patient_ownerId_Idx ON PatientEntity (ownerId)", 0)
      driver.execute(null, "CREATE INDEX patient_lastModified_Idx ON PatientEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX patient_serverLastSyncTime_Idx ON PatientEntity (serverLastSyncTime)", 0)
      driver.execute(null, "CREATE INDEX veterinarian_orgId_Idx ON VeterinarianEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX veterinarian_lastModified_Idx ON VeterinarianEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX veterinarian_serverLastSyncTime_Idx ON VeterinarianEntity (serverLastSyncTime)", 0)
      driver.execute(null, "CREATE INDEX record_establishmentId_Idx ON RecordEntity (establishmentId)", 0)
      driver.execute(null, "CREATE INDEX record_patientId_Idx ON RecordEntity (patientId)", 0)
      driver.execute(null, "CREATE INDEX record_responsibleId_Idx ON RecordEntity (responsibleId)", 0)
      driver.execute(null, "CREATE INDEX record_orgId_Idx ON RecordEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX record_lastModified_Idx ON RecordEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX record_serverLastSyncTime_Idx ON RecordEntity (serverLastSyncTime)", 0)
      // The subtype tables get indexes only on their veterinarian references, since they have no
      // orgId, lastModified or sync columns.
      driver.execute(null, "CREATE INDEX anestheticRecord_auxiliary1Id_Idx ON AnestheticRecordEntity (auxiliary1Id)", 0)
      driver.execute(null, "CREATE INDEX anestheticRecord_auxiliary2Id_Idx ON AnestheticRecordEntity (auxiliary2Id)", 0)
      driver.execute(null, "CREATE INDEX anestheticRecord_surgeonId_Idx ON AnestheticRecordEntity (surgeonId)", 0)
      driver.execute(null, "CREATE INDEX ecgRecord_requestorId_Idx ON EcgRecordEntity (requestorId)", 0)
      driver.execute(null, "CREATE INDEX ecgReport_examId_Idx ON EcgReportEntity (examId)", 0)
      driver.execute(null, "CREATE INDEX ecgReport_cardiologistId_Idx ON EcgReportEntity (cardiologistId)", 0)
      driver.execute(null, "CREATE INDEX ecgReport_lastModified_Idx ON EcgReportEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX ecgReport_serverLastSyncTime_Idx ON EcgReportEntity (serverLastSyncTime)", 0)
      // The telemedicine table's sync index is on serverSyncTime, its own name for the sync
      // column.
      driver.execute(null, "CREATE INDEX telemedicineReportRequest_orgId_Idx ON TelemedicineReportRequestEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX telemedicineReportRequest_recordId_Idx ON TelemedicineReportRequestEntity (recordId)", 0)
      driver.execute(null, "CREATE INDEX telemedicineReportRequest_serverSyncTime_Idx ON TelemedicineReportRequestEntity (serverSyncTime)", 0)
      driver.execute(null, "CREATE INDEX monitorEvent_recordId_Idx ON MonitorEventEntity (recordId)", 0)
      driver.execute(null, "CREATE INDEX monitorEvent_orgId_Idx ON MonitorEventEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX monitorEvent_lastModified_Idx ON MonitorEventEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX monitorEvent_serverLastSyncTime_Idx ON MonitorEventEntity (serverLastSyncTime)", 0)
      driver.execute(null, "CREATE INDEX nibpResult_recordId_Idx ON NibpResultEntity (recordId)", 0)
      driver.execute(null, "CREATE INDEX nibpResult_orgId_Idx ON NibpResultEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX nibpResult_lastModified_Idx ON NibpResultEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX nibpResult_serverLastSyncTime_Idx ON NibpResultEntity (serverLastSyncTime)", 0)
      driver.execute(null, "CREATE INDEX drugInfusion_recordId_Idx ON DrugInfusionEntity (recordId)", 0)
      driver.execute(null, "CREATE INDEX drugInfusion_orgId_Idx ON DrugInfusionEntity (orgId)", 0)
      driver.execute(null, "CREATE INDEX drugInfusion_drugId_Idx ON DrugInfusionEntity (drugId)", 0)
      driver.execute(null, "CREATE INDEX drugInfusion_lastModified_Idx ON DrugInfusionEntity (lastModified)", 0)
      driver.execute(null, "CREATE INDEX drugInfusion_serverLastSyncTime_Idx ON DrugInfusionEntity (serverLastSyncTime)", 0)
      // Returns an already-completed result; all statements ran synchronously on the given driver.
      return QueryResult.Unit
    }

    // Block k is guarded by oldVersion <= k && newVersion > k and upgrades version k to k+1. The
    // blocks sit in ascending order, so one call runs a contiguous range. For example, oldVersion
    // 3 and newVersion 7 run blocks 3, 4, 5 and 6, while oldVersion equal to newVersion runs none.
    // Each block assumes the exact schema the block before it left.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long
    ): QueryResult.Value<Unit> {
      // Step 1 to 2. For each renamed column the order is add the new column, copy from the old
      // one, then drop the old one. Dropping first would lose the values.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE EstablishmentEntity ADD COLUMN registrationType TEXT", 0)
        // Every existing row gets this literal type, including rows whose cnpj is NULL; those end
        // up with a type and a NULL registrationValue.
        driver.execute(null, "UPDATE EstablishmentEntity SET registrationType='CNPJ'", 0)
        driver.execute(null, "ALTER TABLE EstablishmentEntity ADD COLUMN registrationValue TEXT", 0)
        driver.execute(null, "UPDATE EstablishmentEntity SET registrationValue=cnpj", 0)
        // Needs an SQLite build that supports ALTER TABLE DROP COLUMN; it runs only after the
        // value was copied at the line above.
        driver.execute(null, "ALTER TABLE EstablishmentEntity DROP COLUMN cnpj", 0)
        driver.execute(null, "ALTER TABLE EstablishmentEntity ADD COLUMN phoneNumbers TEXT", 0)
        driver.execute(null, "UPDATE EstablishmentEntity SET phoneNumbers=phone", 0)
        driver.execute(null, "ALTER TABLE EstablishmentEntity DROP COLUMN phone", 0)
        driver.execute(null, "ALTER TABLE EstablishmentEntity ADD COLUMN extraData TEXT", 0)
        driver.execute(null, "ALTER TABLE OwnerEntity ADD COLUMN registrationType TEXT", 0)
        // Owners follow the same add, copy and drop sequence, with refId moving to
        // registrationValue and phoneNumber to phoneNumbers.
        driver.execute(null, "UPDATE OwnerEntity SET registrationType='CPF'", 0)
        driver.execute(null, "ALTER TABLE OwnerEntity ADD COLUMN registrationValue TEXT", 0)
        driver.execute(null, "UPDATE OwnerEntity SET registrationValue=refId", 0)
        driver.execute(null, "ALTER TABLE OwnerEntity DROP COLUMN refId", 0)
        driver.execute(null, "ALTER TABLE OwnerEntity ADD COLUMN phoneNumbers TEXT", 0)
        driver.execute(null, "UPDATE OwnerEntity SET phoneNumbers=phoneNumber", 0)
        driver.execute(null, "ALTER TABLE OwnerEntity DROP COLUMN phoneNumber", 0)
        driver.execute(null, "ALTER TABLE OwnerEntity ADD COLUMN extraData TEXT", 0)
        // Patients gain only extraData in this step; their identifying columns are unchanged.
        driver.execute(null, "ALTER TABLE PatientEntity ADD COLUMN extraData TEXT", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity ADD COLUMN registrationType TEXT", 0)
        // Veterinarians follow the same sequence, with crmv moving to registrationValue and phone
        // to phoneNumbers.
        driver.execute(null, "UPDATE VeterinarianEntity SET registrationType='CRMV'", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity ADD COLUMN registrationValue TEXT", 0)
        driver.execute(null, "UPDATE VeterinarianEntity SET registrationValue=crmv", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity DROP COLUMN crmv", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity ADD COLUMN phoneNumbers TEXT", 0)
        driver.execute(null, "UPDATE VeterinarianEntity SET phoneNumbers=phone", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity DROP COLUMN phone", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity ADD COLUMN extraData TEXT", 0)
        // RecordEntity gains metadata and recordExtraData; all existing rows get NULL in both.
        driver.execute(null, "ALTER TABLE RecordEntity ADD COLUMN metadata TEXT", 0)
        driver.execute(null, "ALTER TABLE RecordEntity ADD COLUMN recordExtraData TEXT", 0)
        // The three subtype tables and EcgReportEntity each gain a nullable extraData column.
        driver.execute(null, "ALTER TABLE AnestheticRecordEntity ADD COLUMN extraData TEXT", 0)
        driver.execute(null, "ALTER TABLE NibpRecordEntity ADD COLUMN extraData TEXT", 0)
        driver.execute(null, "ALTER TABLE EcgRecordEntity ADD COLUMN extraData TEXT", 0)
        driver.execute(null, "ALTER TABLE EcgReportEntity ADD COLUMN extraData TEXT", 0)
      }
      // Step 2 to 3 adds three nullable NIBP columns; existing results read NULL for each.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE NibpResultEntity ADD COLUMN cuffSize TEXT", 0)
        driver.execute(null, "ALTER TABLE NibpResultEntity ADD COLUMN request TEXT", 0)
        driver.execute(null, "ALTER TABLE NibpResultEntity ADD COLUMN algorithmVersion TEXT", 0)
      }
      // Step 3 to 4 removes a table and view that create never builds. The table drop has no IF
      // EXISTS, so the table must be present at version 3, while the view is dropped only if
      // present.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, "DROP TABLE StreamDataHeaderEntity", 0)
        driver.execute(null, "DROP VIEW IF EXISTS StreamDataHeaderEntityView", 0)
      }
      // Step 4 to 5. SQLite views cannot be altered, only dropped and created again. The
      // RecordEntityItem made here counts soft-deleted ECG reports as well; the 6-to-7 step
      // replaces it.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, "DROP VIEW IF EXISTS PatientEntityItem", 0)
        driver.execute(null, "CREATE VIEW PatientEntityItem AS\n    SELECT\n    p.id patientId,\n    p.name patientName,\n    p.ownerId ownerId,\n    owner.name ownerName,\n    p.ownerName ownerNameFromPatient,\n    p.orgId,\n    p.speciesId,\n    p.breedId,\n    p.customSpecies,\n    p.customBreed,\n    breed.pt breedPt,\n    breed.en breedEn,\n    breed.es breedEs,\n    breed.rawVariants breedVariants,\n    species.pt speciesPt,\n    species.en speciesEn,\n    species.es speciesEs,\n    p.syncError patientSyncError,\n    p.lastModified patientLastModified\n    FROM PatientEntity p\n    LEFT JOIN BreedEntity breed ON p.breedId = breed.id\n    LEFT JOIN SpeciesEntity species ON p.speciesId = species.id\n    LEFT JOIN OwnerEntity owner ON p.ownerId = owner.id\n    WHERE p.deleted = 0", 0)
        driver.execute(null, "DROP VIEW IF EXISTS RecordEntityItem", 0)
        driver.execute(null, "CREATE VIEW RecordEntityItem AS\n    SELECT record.id, record.recordType, record.recordStart, record.recordEnd, record.establishmentId,\n    record.orgId recordOrgId, record.refCode, record.dataUrl, record.dataUploadTimestamp, record.dataHash,\n    record.syncError recordSyncError, record.lastModified recordLastModified,\n    patientItem.*,\n    COUNT(telemedRequests.id) numTelemedReports,\n    COUNT(ecgReport.id) numEcgReports,\n    e.name establishmentName,\n    responsible.id responsibleId, responsible.name responsibleName\n    FROM RecordEntity record\n    LEFT JOIN PatientEntityItem patientItem USING (patientId)\n    LEFT JOIN TelemedicineReportRequestEntity telemedRequests ON telemedRequests.recordId = record.id AND telemedRequests.requestState = 3\n    LEFT JOIN EcgReportEntity ecgReport ON record.id = ecgReport.examId\n    LEFT JOIN EstablishmentEntity e ON record.establishmentId = e.id\n    LEFT JOIN VeterinarianEntity responsible ON record.responsibleId = responsible.id\n    WHERE record.deleted = 0\n    GROUP BY record.id", 0)
      }
      if (oldVersion <= 5 && newVersion > 5) {
        driver.execute(null, "PRAGMA foreign_keys=0", 0)
        driver.execute(null, "ALTER TABLE VeterinarianEntity ADD COLUMN userId TEXT", 0)
        // Zeroes serverLastSyncTime on nine tables, the same value the column defaults to on
        // insert.
        driver.execute(null, "UPDATE EstablishmentEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE OwnerEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE PatientEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE VeterinarianEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE RecordEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE EcgReportEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE MonitorEventEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE NibpResultEntity SET serverLastSyncTime=0", 0)
        driver.execute(null, "UPDATE DrugInfusionEntity SET serverLastSyncTime=0", 0)
        // Dropped before the renames because the view reads EcgReportEntity and
        // TelemedicineReportRequestEntity. It is created again at the end of this block against
        // the rebuilt tables.
        driver.execute(null, "DROP VIEW IF EXISTS RecordEntityItem", 0)
        driver.execute(null, "ALTER TABLE EcgReportEntity RENAME TO EcgReportEntityOld", 0)
        // An index follows a renamed table and keeps its name, so the two names recreated on the
        // new table below must be dropped from the old one first.
        driver.execute(null, "DROP INDEX ecgReport_lastModified_Idx", 0)
        driver.execute(null, "DROP INDEX ecgReport_serverLastSyncTime_Idx", 0)
        driver.execute(null, "CREATE TABLE EcgReportEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    examId TEXT REFERENCES EcgRecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL,\n    reportDate INTEGER NOT NULL,\n    cardiologistId TEXT REFERENCES VeterinarianEntity (id) ON DELETE SET NULL ON UPDATE CASCADE,\n    conclusion TEXT NOT NULL,\n    comments TEXT NOT NULL,\n    analysisUrl TEXT,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    extraData TEXT\n)", 0)
        driver.execute(null, "CREATE INDEX ecgReport_examId_Idx ON EcgReportEntity (examId)", 0)
        driver.execute(null, "CREATE INDEX ecgReport_cardiologistId_Idx ON EcgReportEntity (cardiologistId)", 0)
        driver.execute(null, "CREATE INDEX ecgReport_lastModified_Idx ON EcgReportEntity (lastModified)", 0)
        driver.execute(null, "CREATE INDEX ecgReport_serverLastSyncTime_Idx ON EcgReportEntity (serverLastSyncTime)", 0)
        // orgId comes from RecordEntity by examId, which works because an EcgRecordEntity id
        // equals its RecordEntity id. For example, a report with examId x and record x in
        // organization o is copied with orgId o.
        driver.execute(null, "INSERT INTO EcgReportEntity\n(id,examId,orgId,reportDate,cardiologistId,conclusion,comments,analysisUrl,lastModified,deleted,\nserverLastSyncTime,syncError,extraData)\nSELECT\nr.id,r.examId,e.orgId,r.reportDate,r.cardiologistId,r.conclusion,r.comments,r.analysisUrl,r.lastModified,r.deleted,\nr.serverLastSyncTime,r.syncError,r.extraData\nFROM EcgReportEntityOld r LEFT JOIN RecordEntity e ON e.id=examId", 0)
        // The old table is dropped only after its rows were copied into the new one.
        driver.execute(null, "DROP TABLE EcgReportEntityOld", 0)
        driver.execute(null, "ALTER TABLE TelemedicineReportRequestEntity RENAME TO TelemedicineReportRequestEntityOld", 0)
        driver.execute(null, "DROP INDEX recordId_Idx", 0)
        driver.execute(null, "CREATE TABLE TelemedicineReportRequestEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordType INTEGER NOT NULL,\n    recordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    telemedicineCenterId TEXT NOT NULL,\n    requestState INTEGER NOT NULL,\n    requestDate INTEGER NOT NULL,\n    telemedicineCenterName TEXT NOT NULL,\n    isUrgent INTEGER NOT NULL DEFAULT 0,\n    analystId TEXT,\n    analystName TEXT,\n    cancelReason INTEGER,\n    cancelComment TEXT,\n    cancelDate INTEGER,\n    reportUrl TEXT,\n    reportComment TEXT,\n    reportConclusion TEXT,\n    reportDate INTEGER,\n    reportChatRoomUrl TEXT,\n    serverSyncTime INTEGER NOT NULL,\n    syncError TEXT\n)", 0)
        driver.execute(null, "CREATE INDEX telemedicineReportRequest_recordId_Idx ON TelemedicineReportRequestEntity (recordId)", 0)
        driver.execute(null, "CREATE INDEX telemedicineReportRequest_orgId_Idx ON TelemedicineReportRequestEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX telemedicineReportRequest_serverSyncTime_Idx ON TelemedicineReportRequestEntity (serverSyncTime)", 0)
        // Unlike the other copies, rows whose record is missing or has a NULL orgId are skipped by
        // the WHERE clause, and syncError is reset to NULL for every copied request.
        driver.execute(null, "INSERT INTO TelemedicineReportRequestEntity\n(id,recordType,recordId,orgId,telemedicineCenterId,requestState,requestDate,telemedicineCenterName,\nisUrgent,analystId,analystName,cancelReason,cancelComment,cancelDate,reportUrl,reportComment,\nreportConclusion,reportDate,reportChatRoomUrl,serverSyncTime,syncError)\nSELECT\nr.id,r.recordType,r.recordId,e.orgId,r.telemedicineCenterId,r.requestState,r.requestDate,r.telemedicineCenterName,\nr.isUrgent,r.analystId,r.analystName,r.cancelReason,r.cancelComment,r.cancelDate,r.reportUrl,r.reportComment,\nr.reportConclusion,r.reportDate,r.reportChatRoomUrl,r.serverSyncTime,NULL\nFROM TelemedicineReportRequestEntityOld r LEFT JOIN RecordEntity e ON e.id=r.recordId WHERE e.orgId IS NOT NULL", 0)
        driver.execute(null, "DROP TABLE TelemedicineReportRequestEntityOld", 0)
        driver.execute(null, "ALTER TABLE MonitorEventEntity RENAME TO MonitorEventEntityOld", 0)
        driver.execute(null, "DROP INDEX monitorEvent_lastModified_Idx", 0)
        driver.execute(null, "DROP INDEX monitorEvent_serverLastSyncTime_Idx", 0)
        driver.execute(null, "CREATE TABLE MonitorEventEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\teventDescription TEXT,\n\ttimestamp INTEGER NOT NULL,\n\teventType INTEGER,\n\tdeleted INTEGER NOT NULL DEFAULT 0,\n\tlastModified INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT\n)", 0)
        driver.execute(null, "CREATE INDEX monitorEvent_recordId_Idx ON MonitorEventEntity (recordId)", 0)
        driver.execute(null, "CREATE INDEX monitorEvent_orgId_Idx ON MonitorEventEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX monitorEvent_lastModified_Idx ON MonitorEventEntity (lastModified)", 0)
        driver.execute(null, "CREATE INDEX monitorEvent_serverLastSyncTime_Idx ON MonitorEventEntity (serverLastSyncTime)", 0)
        // Monitor events take orgId from their record through recordId; the other columns are
        // copied unchanged.
        driver.execute(null, "INSERT INTO MonitorEventEntity\n(id,recordId,orgId,eventDescription,timestamp,eventType,deleted,lastModified,serverLastSyncTime,syncError)\nSELECT\nr.id,r.recordId,e.orgId,r.eventDescription,r.timestamp,r.eventType,r.deleted,r.lastModified,r.serverLastSyncTime,r.syncError\nFROM MonitorEventEntityOld r LEFT JOIN RecordEntity e ON e.id=recordId", 0)
        driver.execute(null, "DROP TABLE MonitorEventEntityOld", 0)
        driver.execute(null, "ALTER TABLE NibpResultEntity RENAME TO NibpResultEntityOld", 0)
        driver.execute(null, "DROP INDEX nibpResult_lastModified_Idx", 0)
        driver.execute(null, "DROP INDEX nibpResult_serverLastSyncTime_Idx", 0)
        driver.execute(null, "CREATE TABLE NibpResultEntity (\n    id TEXT PRIMARY KEY NOT NULL,\n    recordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n    orgId TEXT NOT NULL,\n\tsystolicValue INTEGER NOT NULL,\n\tmeanValue INTEGER NOT NULL,\n\tdiastolicValue INTEGER NOT NULL,\n\ttimestamp INTEGER NOT NULL,\n    systolicIndex INTEGER NOT NULL DEFAULT -1,\n    meanIndex INTEGER NOT NULL DEFAULT -1,\n    diastolicIndex INTEGER NOT NULL DEFAULT -1,\n    leftTrimIndex INTEGER NOT NULL DEFAULT -1,\n    rightTrimIndex INTEGER NOT NULL DEFAULT -1,\n    calculatedSystolicIndex INTEGER NOT NULL DEFAULT -1,\n    calculatedMeanIndex INTEGER NOT NULL DEFAULT -1,\n    calculatedDiastolicIndex INTEGER NOT NULL DEFAULT -1,\n    pulsePerMinute INTEGER DEFAULT NULL,\n    lastModified INTEGER NOT NULL DEFAULT 0,\n    deleted INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT,\n    cuffSize TEXT,\n    request TEXT,\n    algorithmVersion TEXT\n)", 0)
        driver.execute(null, "CREATE INDEX nibpResult_recordId_Idx ON NibpResultEntity (recordId)", 0)
        driver.execute(null, "CREATE INDEX nibpResult_orgId_Idx ON NibpResultEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX nibpResult_lastModified_Idx ON NibpResultEntity (lastModified)", 0)
        driver.execute(null, "CREATE INDEX nibpResult_serverLastSyncTime_Idx ON NibpResultEntity (serverLastSyncTime)", 0)
        // All 23 columns are copied in the same order as the column list, with orgId again taken
        // from the owning record.
        driver.execute(null, "INSERT INTO NibpResultEntity\n(id,recordId,orgId,systolicValue,meanValue,diastolicValue,timestamp,systolicIndex,meanIndex,diastolicIndex,\nleftTrimIndex,rightTrimIndex,calculatedSystolicIndex,calculatedMeanIndex,calculatedDiastolicIndex,pulsePerMinute,\nlastModified,deleted,serverLastSyncTime,syncError,cuffSize,request,algorithmVersion)\nSELECT\nr.id,r.recordId,e.orgId,r.systolicValue,r.meanValue,r.diastolicValue,r.timestamp,r.systolicIndex,r.meanIndex,r.diastolicIndex,\nr.leftTrimIndex,r.rightTrimIndex,r.calculatedSystolicIndex,r.calculatedMeanIndex,r.calculatedDiastolicIndex,r.pulsePerMinute,\nr.lastModified,r.deleted,r.serverLastSyncTime,r.syncError,r.cuffSize,r.request,r.algorithmVersion\nFROM NibpResultEntityOld r LEFT JOIN RecordEntity e ON e.id=recordId", 0)
        driver.execute(null, "DROP TABLE NibpResultEntityOld", 0)
        driver.execute(null, "ALTER TABLE DrugInfusionEntity RENAME TO DrugInfusionEntityOld", 0)
        driver.execute(null, "DROP INDEX drugInfusion_lastModified_Idx", 0)
        driver.execute(null, "DROP INDEX drugInfusion_serverLastSyncTime_Idx", 0)
        driver.execute(null, "CREATE TABLE DrugInfusionEntity (\n    id TEXT NOT NULL PRIMARY KEY,\n\trecordId TEXT REFERENCES RecordEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\torgId TEXT NOT NULL REFERENCES Organization (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\tamount REAL NOT NULL,\n\tcontinuous INTEGER NOT NULL DEFAULT 0,\n\tdrugId INTEGER NOT NULL REFERENCES DrugEntity (id) ON DELETE CASCADE ON UPDATE CASCADE,\n\tfinalTime INTEGER,\n\tinitialTime INTEGER NOT NULL,\n\ttimeUnit INTEGER,\n\tdosageUnit TEXT,\n\tdeleted INTEGER NOT NULL DEFAULT 0,\n\tlastModified INTEGER NOT NULL DEFAULT 0,\n    serverLastSyncTime INTEGER NOT NULL DEFAULT 0,\n    syncError TEXT\n)", 0)
        driver.execute(null, "CREATE INDEX drugInfusion_recordId_Idx ON DrugInfusionEntity (recordId)", 0)
        driver.execute(null, "CREATE INDEX drugInfusion_orgId_Idx ON DrugInfusionEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX drugInfusion_drugId_Idx ON DrugInfusionEntity (drugId)", 0)
        driver.execute(null, "CREATE INDEX drugInfusion_lastModified_Idx ON DrugInfusionEntity (lastModified)", 0)
        driver.execute(null, "CREATE INDEX drugInfusion_serverLastSyncTime_Idx ON DrugInfusionEntity (serverLastSyncTime)", 0)
        // Infusions keep drugId and their timing columns unchanged and take orgId from the owning
        // record.
        driver.execute(null, "INSERT INTO DrugInfusionEntity\n(id,recordId,orgId,amount,continuous,drugId,finalTime,initialTime,timeUnit,dosageUnit,deleted,\nlastModified,serverLastSyncTime,syncError)\nSELECT\nr.id,r.recordId,e.orgId,r.amount,r.continuous,r.drugId,r.finalTime,r.initialTime,r.timeUnit,r.dosageUnit,r.deleted,\nr.lastModified,r.serverLastSyncTime,r.syncError\nFROM DrugInfusionEntityOld r LEFT JOIN RecordEntity e ON e.id=recordId", 0)
        driver.execute(null, "DROP TABLE DrugInfusionEntityOld", 0)
        // Creates the foreign-key and orgId indexes that create also builds, for tables this step
        // does not rebuild. With no IF NOT EXISTS, none of these names may already exist at
        // version 5.
        driver.execute(null, "CREATE INDEX establishment_orgId_Idx ON EstablishmentEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX owner_orgId_Idx ON OwnerEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX patient_breedId_Idx ON PatientEntity (breedId)", 0)
        driver.execute(null, "CREATE INDEX patient_speciesId_Idx ON PatientEntity (speciesId)", 0)
        driver.execute(null, "CREATE INDEX patient_orgId_Idx ON PatientEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX patient_ownerId_Idx ON PatientEntity (ownerId)", 0)
        driver.execute(null, "CREATE INDEX veterinarian_orgId_Idx ON VeterinarianEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX record_establishmentId_Idx ON RecordEntity (establishmentId)", 0)
        driver.execute(null, "CREATE INDEX record_patientId_Idx ON RecordEntity (patientId)", 0)
        driver.execute(null, "CREATE INDEX record_responsibleId_Idx ON RecordEntity (responsibleId)", 0)
        driver.execute(null, "CREATE INDEX record_orgId_Idx ON RecordEntity (orgId)", 0)
        driver.execute(null, "CREATE INDEX anestheticRecord_auxiliary1Id_Idx ON AnestheticRecordEntity (auxiliary1Id)", 0)
        driver.execute(null, "CREATE INDEX anestheticRecord_auxiliary2Id_Idx ON AnestheticRecordEntity (auxiliary2Id)", 0)
        driver.execute(null, "CREATE INDEX anestheticRecord_surgeonId_Idx ON AnestheticRecordEntity (surgeonId)", 0)
        driver.execute(null, "CREATE INDEX ecgRecord_requestorId_Idx ON EcgRecordEntity (requestorId)", 0)
        // Recreates the view against the rebuilt tables. It still joins ECG reports without the
        // deleted filter, which the next step adds.
        driver.execute(null, "CREATE VIEW RecordEntityItem AS\n    SELECT record.id, record.recordType, record.recordStart, record.recordEnd, record.establishmentId,\n    record.orgId recordOrgId, record.refCode, record.dataUrl, record.dataUploadTimestamp, record.dataHash,\n    record.syncError recordSyncError, record.lastModified recordLastModified,\n    patientItem.*,\n    COUNT(telemedRequests.id) numTelemedReports,\n    COUNT(ecgReport.id) numEcgReports,\n    e.name establishmentName,\n    responsible.id responsibleId, responsible.name responsibleName\n    FROM RecordEntity record\n    LEFT JOIN PatientEntityItem patientItem USING (patientId)\n    LEFT JOIN TelemedicineReportRequestEntity telemedRequests ON telemedRequests.recordId = record.id AND telemedRequests.requestState = 3\n    LEFT JOIN EcgReportEntity ecgReport ON record.id = ecgReport.examId\n    LEFT JOIN EstablishmentEntity e ON record.establishmentId = e.id\n    LEFT JOIN VeterinarianEntity responsible ON record.responsibleId = responsible.id\n    WHERE record.deleted = 0\n    GROUP BY record.id", 0)
        // Turns enforcement back on. SQLite does not re-check rows that were written while it was
        // off.
        driver.execute(null, "PRAGMA foreign_keys=1", 0)
      }
      // Step 6 to 7 changes only the RecordEntityItem view.
      if (oldVersion <= 6 && newVersion > 6) {
        driver.execute(null, "DROP VIEW RecordEntityItem", 0)
        // The added ecgReport.deleted = 0 in the ON clause makes numEcgReports skip soft-deleted
        // reports. For example, a record with reports in states deleted 0 and deleted 1 now counts
        // 1 instead of 2, and a record whose only report is deleted still appears with 0.
        driver.execute(null, "CREATE VIEW RecordEntityItem AS\n    SELECT record.id, record.recordType, record.recordStart, record.recordEnd, record.establishmentId,\n    record.orgId recordOrgId, record.refCode, record.dataUrl, record.dataUploadTimestamp, record.dataHash,\n    record.syncError recordSyncError, record.lastModified recordLastModified,\n    patientItem.*,\n    COUNT(telemedRequests.id) numTelemedReports,\n    COUNT(ecgReport.id) numEcgReports,\n    e.name establishmentName,\n    responsible.id responsibleId, responsible.name responsibleName\n    FROM RecordEntity record\n    LEFT JOIN PatientEntityItem patientItem USING (patientId)\n    LEFT JOIN TelemedicineReportRequestEntity telemedRequests ON telemedRequests.recordId = record.id AND telemedRequests.requestState = 3\n    LEFT JOIN EcgReportEntity ecgReport ON record.id = ecgReport.examId AND ecgReport.deleted = 0\n    LEFT JOIN EstablishmentEntity e ON record.establishmentId = e.id\n    LEFT JOIN VeterinarianEntity responsible ON record.responsibleId = responsible.id\n    WHERE record.deleted = 0\n    GROUP BY record.id", 0)
      }
      // Completed synchronously, like create.
      return QueryResult.Unit
    }

    // Callbacks whose afterVersion falls outside oldVersion to newVersion - 1 are ignored. The
    // rest run in ascending afterVersion order, each after the step that leaves afterVersion
    // behind. For example, oldVersion 2, newVersion 7 and one callback at 4: migrateInternal(2, 5)
    // runs blocks 2, 3 and 4, then the callback runs, then migrateInternal(5, 7) runs blocks 5 and
    // 6.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<Unit> {
      // Tracks the version the file has reached so far, so each migrateInternal call starts where
      // the previous one stopped and no block runs twice.
      var lastVersion = oldVersion

      // Run the schema steps up to each callback's version, then the callback itself
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
            // The callback sees the schema at afterVersion + 1, with no later block applied yet.
            callback.block(driver)
            // A second callback with the same afterVersion then calls migrateInternal with equal
            // old and new versions, which runs no block, so both callbacks run back to back.
            lastVersion = callback.afterVersion + 1
          }

      // Runs the blocks after the last callback, or every block when there are no callbacks in
      // range; it is skipped when a callback sat at newVersion - 1.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      // Completed synchronously once all steps and callbacks have run.
      return QueryResult.Unit
    }
  }
}
