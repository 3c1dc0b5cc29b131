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

fun createDatabaseTransacter(driver: SqlDriver): DatabaseInpulse = DatabaseInpulse(
    driver = driver,
    AnestheticRecordEntityAdapter = AnestheticRecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        createdAtAdapter = IntColumnAdapter,
        patientIdAdapter = DatabaseAdapters.UuidAdapter,
        vetIdAdapter = DatabaseAdapters.UuidAdapter,
        averageHeartRateAdapter = IntColumnAdapter,
        etCO2Adapter = FloatColumnAdapter,
        averageSpO2Adapter = IntColumnAdapter,
        averageNIBPSystolicAdapter = IntColumnAdapter,
        averageNIBPDiastolicAdapter = IntColumnAdapter,
        averageNIBPMeanAdapter = IntColumnAdapter,
        averageNIBPHeartRateAdapter = IntColumnAdapter,
        nibpIdAdapter = DatabaseAdapters.UuidAdapter,
        fluidBagVolumeAdapter = FloatColumnAdapter,
        fluidSetAdapter = IntColumnAdapter
    ),
    BreedEntityAdapter = BreedEntity.Adapter(
        speciesIdAdapter = IntColumnAdapter,
        stableIdAdapter = IntColumnAdapter
    ),
    DbVersionAdapter = DbVersion.Adapter(
        versionAdapter = DatabaseAdapters.DbVersionAdapter,
        epochAdapter = IntColumnAdapter
    ),
    DrugClassificationEntityAdapter = DrugClassificationEntity.Adapter(
        stableIdAdapter = IntColumnAdapter
    ),
    DrugCombinationEntityAdapter = DrugCombinationEntity.Adapter(
        stableIntIdAdapter = IntColumnAdapter,
        stableIdListAdapter = DatabaseAdapters.IntListToStringAdapter
    ),
    DrugEntityAdapter = DrugEntity.Adapter(
        stableIntIdAdapter = IntColumnAdapter,
        stableIdListAdapter = DatabaseAdapters.IntListToStringAdapter
    ),
    DrugInfusionEntityAdapter = DrugInfusionEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        leftAdapter = DatabaseAdapters.UuidAdapter,
        rightAdapter = DatabaseAdapters.UuidAdapter,
        rateAdapter = FloatColumnAdapter,
        labAdapter = IntColumnAdapter,
        morphineMgKgAdapter = IntColumnAdapter
    ),
    EcgRecordEntityAdapter = EcgRecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        ecgIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    EcgReportEntityAdapter = EcgReportEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        ecgIdAdapter = DatabaseAdapters.UuidAdapter,
        userIdAdapter = DatabaseAdapters.UuidAdapter,
        reportIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    EstablishmentEntityAdapter = EstablishmentEntity.Adapter(
        organizationIdAdapter = DatabaseAdapters.UuidAdapter,
        userIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    MonitorEventEntityAdapter = MonitorEventEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        vetIdAdapter = DatabaseAdapters.UuidAdapter,
        patientIdAdapter = DatabaseAdapters.UuidAdapter,
        timestampAdapter = IntColumnAdapter
    ),
    NibpRecordEntityAdapter = NibpRecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter
    ),
    NibpResultEntityAdapter = NibpResultEntity.Adapter(
        resultIdAdapter = DatabaseAdapters.UuidAdapter,
        ecgIdAdapter = DatabaseAdapters.UuidAdapter,
        ecgVetIdAdapter = DatabaseAdapters.UuidAdapter,
        systolicAdapter = IntColumnAdapter,
        diastolicAdapter = IntColumnAdapter,
        meanAdapter = IntColumnAdapter,
        heartRateAdapter = IntColumnAdapter,
        msp1Adapter = IntColumnAdapter,
        msp2Adapter = IntColumnAdapter,
        systolic2Adapter = IntColumnAdapter,
        diastolic2Adapter = IntColumnAdapter,
        mean2Adapter = IntColumnAdapter,
        heartRate2Adapter = IntColumnAdapter,
        mean3Adapter = IntColumnAdapter,
        atTimeAdapter = IntColumnAdapter
    ),
    OrgConfigurationEntityAdapter = OrgConfigurationEntity.Adapter(
        organizationIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    OrganizationAdapter = Organization.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter
    ),
    OrganizationUserAdapter = OrganizationUser.Adapter(
        organization_idAdapter = DatabaseAdapters.UuidAdapter
    ),
    OwnerEntityAdapter = OwnerEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        stableIdAdapter = IntColumnAdapter,
        establishmentIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    PatientEntityAdapter = PatientEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        stableIdAdapter = IntColumnAdapter,
        stableOwnerIdAdapter = IntColumnAdapter,
        stableVetIdAdapter = IntColumnAdapter,
        weightAdapter = FloatColumnAdapter,
        establishmentIdAdapter = DatabaseAdapters.UuidAdapter,
        userIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    RecordEntityAdapter = RecordEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        typeAdapter = DatabaseAdapters.RecordTypeAdapter,
        patientIdAdapter = DatabaseAdapters.UuidAdapter,
        vetIdAdapter = DatabaseAdapters.UuidAdapter,
        establishmentIdAdapter = DatabaseAdapters.UuidAdapter,
        reportIdAdapter = DatabaseAdapters.UuidAdapter
    ),
    SpeciesEntityAdapter = SpeciesEntity.Adapter(
        stableIdAdapter = IntColumnAdapter
    ),
    TelemedicineReportRequestEntityAdapter = TelemedicineReportRequestEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        typeAdapter = DatabaseAdapters.RecordTypeAdapter,
        establishmentIdAdapter = DatabaseAdapters.UuidAdapter,
        patientIdAdapter = DatabaseAdapters.UuidAdapter,
        veterinarianIdAdapter = DatabaseAdapters.UuidAdapter,
        responseTypeAdapter = DatabaseAdapters.EcgRemoteReportStateAdapter,
        responseEcgDataIdAdapter = DatabaseAdapters.UuidAdapter,
        respondedAtAdapter = IntColumnAdapter
    ),
    VeterinarianEntityAdapter = VeterinarianEntity.Adapter(
        idAdapter = DatabaseAdapters.UuidAdapter,
        stableIdAdapter = DatabaseAdapters.UuidAdapter,
        establishmentIdAdapter = DatabaseAdapters.UuidAdapter
    )
)
