/*
 * Lets callers reach the database schema and build a database instance through the DatabaseInpulse
 * class reference, without naming DatabaseInpulseImpl. Both members are extensions on
 * KClass<DatabaseInpulse>, so they are called as DatabaseInpulse::class.schema and
 * DatabaseInpulse::class.newInstance(...). The schema is what a SqlDriver is given to create or
 * migrate tables. newInstance then wraps that same driver, together with one column adapter per
 * table type, into the implementation. The JvmName annotation fixes the facade class name to
 * DatabaseInpulseImplKt, so Java callers see these as static members of that class.
 */
@file:JvmName("DatabaseInpulseImplKt")

package vet.inpulse.core.client.database.coreclientdatabase

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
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
import vet.inpulse.core.client.database.TelemedicineReportRequestEntity
import vet.inpulse.core.client.database.VeterinarianEntity

/**
 * Returns DatabaseInpulseImpl.Schema on every access. The QueryResult.Value type means its create
 * and migrate calls complete synchronously and hand back their result directly, not as an
 * asynchronous value.
 */
public val KClass<DatabaseInpulse>.schema: SqlSchema<QueryResult.Value<Unit>>
    get() = DatabaseInpulseImpl.Schema

/**
 * Forwards every argument by name to the DatabaseInpulseImpl constructor and returns the result
 * typed as the DatabaseInpulse interface. Each adapter converts between a table's column types and
 * its Kotlin field types, so all 22 must be supplied; none has a default. Because the call uses
 * named arguments, reordering these parameters cannot swap adapters between tables.
 */
public fun KClass<DatabaseInpulse>.newInstance(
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
    VeterinarianEntityAdapter: VeterinarianEntity.Adapter,
): DatabaseInpulse = DatabaseInpulseImpl(
    driver = driver,
    AnestheticRecordEntityAdapter = AnestheticRecordEntityAdapter,
    BreedEntityAdapter = BreedEntityAdapter,
    DbVersionAdapter = DbVersionAdapter,
    DrugClassificationEntityAdapter = DrugClassificationEntityAdapter,
    DrugCombinationEntityAdapter = DrugCombinationEntityAdapter,
    DrugEntityAdapter = DrugEntityAdapter,
    DrugInfusionEntityAdapter = DrugInfusionEntityAdapter,
    EcgRecordEntityAdapter = EcgRecordEntityAdapter,
    EcgReportEntityAdapter = EcgReportEntityAdapter,
    EstablishmentEntityAdapter = EstablishmentEntityAdapter,
    MonitorEventEntityAdapter = MonitorEventEntityAdapter,
    NibpRecordEntityAdapter = NibpRecordEntityAdapter,
    NibpResultEntityAdapter = NibpResultEntityAdapter,
    OrgConfigurationEntityAdapter = OrgConfigurationEntityAdapter,
    OrganizationAdapter = OrganizationAdapter,
    OrganizationUserAdapter = OrganizationUserAdapter,
    OwnerEntityAdapter = OwnerEntityAdapter,
    PatientEntityAdapter = PatientEntityAdapter,
    RecordEntityAdapter = RecordEntityAdapter,
    SpeciesEntityAdapter = SpeciesEntityAdapter,
    TelemedicineReportRequestEntityAdapter = TelemedicineReportRequestEntityAdapter,
    VeterinarianEntityAdapter = VeterinarianEntityAdapter,
)
