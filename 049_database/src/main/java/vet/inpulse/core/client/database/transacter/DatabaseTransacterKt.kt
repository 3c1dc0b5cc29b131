/*
 * Builds the SQLDelight database object `DatabaseInpulse` from a caller-supplied `SqlDriver` in
 * one expression, with no other state. Every table entity gets an `Adapter` that pairs each
 * non-plain column with a converter. Primitive columns use SQLDelight's `IntColumnAdapter` and
 * `FloatColumnAdapter`. Identifier, version-type, record-type, request-state and id-list columns
 * use adapters from `DatabaseAdapters`. Queries on the returned object send their values through
 * these adapters in both directions, so each adapter choice decides the Kotlin type that code
 * receives for that column.
 */
package vet.inpulse.core.client.database.transacter

import app.cash.sqldelight.adapter.primitive.FloatColumnAdapter
import app.cash.sqldelight.adapter.primitive.IntColumnAdapter
import app.cash.sqldelight.db.SqlDriver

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
 * Each call wraps the same `sqlDriver` in a new `DatabaseInpulse`, so two calls with one driver
 * give two objects over a single connection. The named arguments must match the parameters of the
 * generated `Adapter` constructors, so a column added, renamed or retyped in the schema has to be
 * updated here as well, or this will not compile. `IntColumnAdapter` decodes the stored Long with
 * `toInt()`, so a stored 4294967297 is read back as 1. `FloatColumnAdapter` widens on write, so a
 * temperature of 36.6f is stored as 36.599998474121094 and narrowed back to 36.6f when read.
 */
fun createDatabaseTransacter(sqlDriver: SqlDriver): DatabaseInpulse = DatabaseInpulse(
    driver = sqlDriver,
    AnestheticRecordEntityAdapter = AnestheticRecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        asaClassificationAdapter = IntColumnAdapter,
        auxiliary1IdAdapter = DatabaseAdapters.UuidAdapter,
        auxiliary2IdAdapter = DatabaseAdapters.UuidAdapter,
        cardiacFrequencyAdapter = IntColumnAdapter,
        crtAdapter = FloatColumnAdapter,
        hoursInFastingAdapter = IntColumnAdapter,
        hydrationLevelAdapter = IntColumnAdapter,
        painScaleAdapter = IntColumnAdapter,
        respiratoryFrequencyAdapter = IntColumnAdapter,
        stateAdapter = IntColumnAdapter,
        surgeonIdAdapter = DatabaseAdapters.UuidAdapter,
        temperatureAdapter = FloatColumnAdapter,
        ventilationAdapter = IntColumnAdapter
    ),
    BreedEntityAdapter = BreedEntity.Adapter(
        idAdapter = IntColumnAdapter,
        speciesIdAdapter = IntColumnAdapter
    ),
    DbVersionAdapter = DbVersion.Adapter(
        versionTypeAdapter = DatabaseAdapters.DbVersionAdapter,
        versionAdapter = IntColumnAdapter
    ),
    DrugClassificationEntityAdapter = DrugClassificationEntity.Adapter(
        idAdapter = IntColumnAdapter
    ),
    DrugCombinationEntityAdapter = DrugCombinationEntity.Adapter(
        idAdapter = IntColumnAdapter,
        drugIdsAdapter = DatabaseAdapters.IntListToStringAdapter
    ),
    DrugEntityAdapter = DrugEntity.Adapter(
        idAdapter = IntColumnAdapter,
        classificationAdapter = DatabaseAdapters.IntListToStringAdapter
    ),
    DrugInfusionEntityAdapter = DrugInfusionEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        recordIdAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        amountAdapter = FloatColumnAdapter,
        drugIdAdapter = IntColumnAdapter,
        timeUnitAdapter = IntColumnAdapter
    ),
    EcgRecordEntityAdapter = EcgRecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        requestorIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    EcgReportEntityAdapter = EcgReportEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        examIdAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        cardiologistIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    EstablishmentEntityAdapter = EstablishmentEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    MonitorEventEntityAdapter = MonitorEventEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        recordIdAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        eventTypeAdapter = IntColumnAdapter
    ),
    NibpRecordEntityAdapter = NibpRecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter
    ),
    NibpResultEntityAdapter = NibpResultEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        recordIdAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        systolicValueAdapter = IntColumnAdapter,
        meanValueAdapter = IntColumnAdapter,
        diastolicValueAdapter = IntColumnAdapter,
        systolicIndexAdapter = IntColumnAdapter,
        meanIndexAdapter = IntColumnAdapter,
        diastolicIndexAdapter = IntColumnAdapter,
        leftTrimIndexAdapter = IntColumnAdapter,
        rightTrimIndexAdapter = IntColumnAdapter,
        calculatedSystolicIndexAdapter = IntColumnAdapter,
        calculatedMeanIndexAdapter = IntColumnAdapter,
        calculatedDiastolicIndexAdapter = IntColumnAdapter,
        pulsePerMinuteAdapter = IntColumnAdapter
    ),
    OrgConfigurationEntityAdapter = OrgConfigurationEntity.Adapter(
        organizationIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    OrganizationAdapter = Organization.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter
    ),
    OrganizationUserAdapter = OrganizationUser.Adapter(
        organizationIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    OwnerEntityAdapter = OwnerEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        genderAdapter = IntColumnAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    PatientEntityAdapter = PatientEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        genderAdapter = IntColumnAdapter,
        speciesIdAdapter = IntColumnAdapter,
        breedIdAdapter = IntColumnAdapter,
        weightAdapter = FloatColumnAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        ownerIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    RecordEntityAdapter = RecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        recordTypeAdapter = DatabaseAdapters.RecordTypeAdapter,
        patientIdAdapter = DatabaseAdapters.UuidAdapter,
        establishmentIdAdapter = DatabaseAdapters.UuidAdapter,
        responsibleIdAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    SpeciesEntityAdapter = SpeciesEntity.Adapter(
        idAdapter = IntColumnAdapter
    ),
    TelemedicineReportRequestEntityAdapter = TelemedicineReportRequestEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        recordTypeAdapter = DatabaseAdapters.RecordTypeAdapter,
        recordIdAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        telemedicineCenterIdAdapter = DatabaseAdapters.UuidAdapter,
        requestStateAdapter = DatabaseAdapters.EcgRemoteReportStateAdapter,
        analystIdAdapter = DatabaseAdapters.UuidAdapter,
        cancelReasonAdapter = IntColumnAdapter
    ),
    VeterinarianEntityAdapter = VeterinarianEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        orgIdAdapter = DatabaseAdapters.UuidAdapter,
        userIdAdapter = DatabaseAdapters.UuidAdapter
    )
)
