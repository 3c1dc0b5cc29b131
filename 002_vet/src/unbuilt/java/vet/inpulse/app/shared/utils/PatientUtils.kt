/*
 * Resolves a patient's species and breed into display models and maps species to signal-processing
 * categories, icons and name strings. A non-blank custom text always takes precedence over a
 * database-backed Species or Breed. Patients, ECG analysis records and the repository loader all
 * pass through the two top-level resolvers, so that precedence rule lives in one place. The ECG
 * record variants first load the entity by id from static data and treat a failed load as absent.
 * toPatientItem builds a list item from the resolved values.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Cat
import compose.icons.fontawesomeicons.solid.Dog
import compose.icons.fontawesomeicons.solid.Horse

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.ferret
import zalnenex.app.generated.resources.species_cat
import zalnenex.app.generated.resources.species_dog
import zalnenex.app.generated.resources.species_horse
import zalnenex.app.generated.resources.species_mustelina
import zalnenex.app.generated.resources.unknown_species
import zalnenex.app.generated.resources.unknown_text

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.vectorResource

import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.Breed
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.Species
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.sigproc.ecg.Species as SigProcSpecies

/**
 * Loads the [FullPatient] by [patientId] and returns its breed, or null if there is no id or loading fails.
 */
suspend fun ClientDataRepository.loadPatientBreedOrNull(
    patientId: Uuid?,
    stringsRepo: StringsRepository,
): PatientBreed? {
    // A null id skips the load, and a failed load becomes null through getOrNull, so both cases
    // return null instead of throwing.
    val fullPatient = patientId?.let { loadFullPatient(it).getOrNull() }
    return fullPatient?.getPatientBreedOrNull(stringsRepo)
}

fun FullPatient.getPatientSpeciesOrNull(stringsRepository: StringsRepository): PatientSpecies? = getPatientSpeciesOrNull(
    species,
    patient.customSpecies,
    stringsRepository
)

fun getPatientSpeciesOrNull(
    species: Species?,
    customSpecies: String?,
    stringsRepository: StringsRepository,
): PatientSpecies? {
    return when {
        // Custom text wins whenever it holds any non-whitespace character, even if a database
        // species is also set; a value of "  " falls through to the database branch. Non-blank
        // implies non-null, so the let always runs here.
        customSpecies.isNullOrBlank().not() -> {
            customSpecies?.let { PatientSpecies.Custom(it) }
        }

        else -> species?.let {
            // The id is kept next to the localized name so the species can later be parsed into
            // KnownSpecies.
            PatientSpecies.FromDb(
                it.id,
                stringsRepository.getSpecies(it)
            )
        }
    }
}

fun FullPatient.getPatientBreedOrNull(strings: StringsRepository): PatientBreed? =
    getPatientBreedOrNull(breed, patient.customBreed, strings)

fun getPatientBreedOrNull(
    breed: Breed?,
    customBreed: String?,
    stringsRepository: StringsRepository,
): PatientBreed? = when {
    // Same precedence as for species: customBreed "Mixed" with a breed set yields Custom("Mixed"),
    // while customBreed "" with a breed set yields FromDb.
    customBreed.isNullOrBlank().not() -> {
        customBreed?.let { PatientBreed.Custom(it) }
    }
    else -> breed?.let {
        PatientBreed.FromDb(
            it.id,
            stringsRepository.getBreed(it)
        )
    }
}

/**
 * The species is loaded only when the record holds an id, and a failed load counts as no species,
 * so the custom text or null decides the result.
 */
suspend fun EcgAnalysisRecordInfos.getPatientSpeciesOrNull(stringsRepository: StringsRepository, staticData: StaticDataDBConnector
): PatientSpecies? =
    getPatientSpeciesOrNull(
        patientSpeciesId?.let { staticData.loadSpecies(it).getOrNull() },
        patientCustomSpecies,
        stringsRepository
    )

suspend fun EcgAnalysisRecordInfos.getPatientBreedOrNull(
    stringsRepository: StringsRepository,
    staticData: StaticDataDBConnector,
): PatientBreed? = getPatientBreedOrNull(
    patientBreedId?.let { staticData.loadBreed(it).getOrNull() },
    patientCustomBreed,
    stringsRepository
)

/**
 * A null receiver and any value not listed, such as UNKNOWN, fall back to DOG, while MUSTELINA
 * shares the CAT category.
 */
fun KnownSpecies?.toSigProcSpecies(): SigProcSpecies = when (this) {
    KnownSpecies.HORSE -> SigProcSpecies.HORSE
    KnownSpecies.CAT, KnownSpecies.MUSTELINA -> SigProcSpecies.CAT
    else -> SigProcSpecies.DOG
}

val KnownSpecies.icon: ImageVector
    /**
     * The getter is composable because the ferret and unknown branches load vector resources.
     */
    @Composable get() = when (this) {
        KnownSpecies.HORSE -> FontAwesomeIcons.Solid.Horse
        KnownSpecies.CAT -> FontAwesomeIcons.Solid.Cat
        KnownSpecies.MUSTELINA -> vectorResource(Res.drawable.ferret)
        KnownSpecies.DOG -> FontAwesomeIcons.Solid.Dog
        KnownSpecies.UNKNOWN -> vectorResource(Res.drawable.unknown_species)
    }

/**
 * Returns a resource handle rather than text, so the caller must resolve it.
 */
val KnownSpecies.speciesName: StringResource
    get() = when (this) {
        KnownSpecies.HORSE -> Res.string.species_horse
        KnownSpecies.CAT -> Res.string.species_cat
        KnownSpecies.MUSTELINA -> Res.string.species_mustelina
        KnownSpecies.DOG -> Res.string.species_dog
        KnownSpecies.UNKNOWN -> Res.string.unknown_text
    }

@Composable
fun getKnowableSpeciesIcon(speciesId: Int?): ImageVector {
    // A null id yields the unknown-species drawable.
    return (speciesId?.let { KnownSpecies.parse(it) }?.icon) ?: vectorResource(Res.drawable.unknown_species)
}

@Composable
fun PatientSpecies?.getKnowableSpeciesIcon(): ImageVector {
    // A null receiver or a custom species passes a null id, so both get the unknown-species icon.
    return getKnowableSpeciesIcon((this as? PatientSpecies.FromDb)?.speciesId)
}

/**
 * Custom species map to UNKNOWN whatever their text.
 */
fun PatientSpecies.toKnownSpecies(): KnownSpecies = when (this) {
    is PatientSpecies.FromDb -> KnownSpecies.parse(speciesId)
    is PatientSpecies.Custom -> KnownSpecies.UNKNOWN
}

/**
 * markers is always null here, and the owner fields are null when the patient has no owner.
 */
fun FullPatient.toPatientItem(stringsRepository: StringsRepository) = PatientItem(
    id = patient.id,
    name = patient.name,
    ownerId = owner?.id,
    ownerName = owner?.name,
    species = getPatientSpeciesOrNull(stringsRepository),
    breed = getPatientBreedOrNull(stringsRepository),
    markers = null,
    lastModified = patient.lastModified
)
