/*
 * Turns patient data from the client repository, ECG record infos and static-data lookups into
 * species and breed values, signal-processing species, icons, string keys and list items. Species
 * and breed follow one rule: non-blank custom text wins and becomes Custom; otherwise a database
 * entry becomes FromDb, named through the strings repository; with neither the result is null. The
 * suspend helpers first load the patient or the species or breed entry, then pass it to the plain
 * builders. KnownSpecies values map onto processing species, icons and string resources, and
 * toPatientItem builds a PatientItem from a FullPatient.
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
import zalnenex.app.generated.resources.species_rodent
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

suspend fun ClientDataRepository.loadPatientBreedOrNull(
    patientId: Uuid?,
    stringsRepo: StringsRepository,
): PatientBreed? {
    // A null id returns before any repository call, so no load is attempted.
    if (patientId == null) return null
    return loadFullPatient(patientId).getOrNull()
        ?.let { patient -> patient.getPatientBreedOrNull(stringsRepo) }
}

fun FullPatient.getPatientSpeciesOrNull(stringsRepository: StringsRepository): PatientSpecies? =
    getPatientSpeciesOrNull(species, patient.customSpecies, stringsRepository)
fun getPatientSpeciesOrNull(
    species: Species?,
    customSpecies: String?,
    stringsRepository: StringsRepository,
): PatientSpecies? =
    if (customSpecies.isNullOrBlank()) {
        // Blank custom text such as "  " counts as absent, so the database species is used; if
        // species is also null the result is null.
        species?.let { PatientSpecies.FromDb(it.id, stringsRepository.getSpecies(it)) }
    } else {
        // customSpecies is non-null here because isNullOrBlank returned false.
        PatientSpecies.Custom(customSpecies)
    }

fun FullPatient.getPatientBreedOrNull(strings: StringsRepository): PatientBreed? =
    getPatientBreedOrNull(breed, patient.customBreed, strings)
fun getPatientBreedOrNull(
    breed: Breed?,
    customBreed: String?,
    stringsRepository: StringsRepository,
): PatientBreed? =
    if (customBreed.isNullOrBlank()) {
        // Same precedence as species: a customBreed of "Beagle mix" gives Custom("Beagle mix")
        // even when breed is set; only null or blank text falls through to the database breed.
        breed?.let { PatientBreed.FromDb(it.id, stringsRepository.getBreed(it)) }
    } else {
        PatientBreed.Custom(customBreed)
    }

suspend fun EcgAnalysisRecordInfos.getPatientSpeciesOrNull(
    stringsRepository: StringsRepository,
    staticData: StaticDataDBConnector,
): PatientSpecies? {
    // The lookup runs only when an id is present; a missing id, or a lookup whose getOrNull is
    // null, leaves species null, so custom species text can still be returned.
    val species = patientSpeciesId?.let { staticData.loadSpecies(it).getOrNull() }
    return getPatientSpeciesOrNull(species, patientCustomSpecies, stringsRepository)
}

suspend fun EcgAnalysisRecordInfos.getPatientBreedOrNull(
    stringsRepository: StringsRepository,
    staticData: StaticDataDBConnector,
): PatientBreed? {
    // Mirrors the species lookup for breeds, with the same fallback to the custom breed text.
    val breed = patientBreedId?.let { staticData.loadBreed(it).getOrNull() }
    return getPatientBreedOrNull(breed, patientCustomBreed, stringsRepository)
}

/**
 * The signal-processing side has only DOG, HORSE, CAT and RODENT, so every KnownSpecies, and null,
 * collapses onto one of them.
 */
fun KnownSpecies?.toSigProcSpecies(): vet.inpulse.sigproc.ecg.Species = when (this) {
    null -> vet.inpulse.sigproc.ecg.Species.DOG
    KnownSpecies.DOG -> vet.inpulse.sigproc.ecg.Species.DOG
    KnownSpecies.HORSE -> vet.inpulse.sigproc.ecg.Species.HORSE
    // MUSTELINA is processed with CAT settings.
    KnownSpecies.CAT, KnownSpecies.MUSTELINA -> vet.inpulse.sigproc.ecg.Species.CAT
    KnownSpecies.RODENT -> vet.inpulse.sigproc.ecg.Species.RODENT
    // UNKNOWN falls back to DOG settings, the same as a null species.
    KnownSpecies.UNKNOWN -> vet.inpulse.sigproc.ecg.Species.DOG
}

val KnownSpecies.icon: ImageVector
    @Composable get() = when (this) {
        KnownSpecies.DOG -> FontAwesomeIcons.Solid.Dog
        KnownSpecies.HORSE -> FontAwesomeIcons.Solid.Horse
        KnownSpecies.CAT -> FontAwesomeIcons.Solid.Cat
        KnownSpecies.MUSTELINA -> vectorResource(Res.drawable.ferret)
        // RODENT shares the unknown-species drawable.
        KnownSpecies.RODENT -> vectorResource(Res.drawable.unknown_species)
        KnownSpecies.UNKNOWN -> vectorResource(Res.drawable.unknown_species)
    }

/**
 * Returns a resource key, not text; UNKNOWN maps to the generic unknown_text string.
 */
val KnownSpecies.speciesName: StringResource
    get() = when (this) {
        KnownSpecies.DOG -> Res.string.species_dog
        KnownSpecies.HORSE -> Res.string.species_horse
        KnownSpecies.CAT -> Res.string.species_cat
        KnownSpecies.MUSTELINA -> Res.string.species_mustelina
        KnownSpecies.RODENT -> Res.string.species_rodent
        KnownSpecies.UNKNOWN -> Res.string.unknown_text
    }

@Composable
fun PatientSpecies?.getKnowableSpeciesIcon(): ImageVector {
    // Only FromDb carries an id; a Custom or null species passes null and gets the unknown-species
    // icon.
    return getKnowableSpeciesIcon((this as? PatientSpecies.FromDb)?.speciesId)
}

/**
 * Icon of a patient's species; a custom or missing species gets the unknown-species icon.
 */
@Composable
@JvmName("getKnowableSpeciesIconOfSpecies")
fun getKnowableSpeciesIcon(
    species: PatientSpecies?,
): ImageVector = species.getKnowableSpeciesIcon()

@Composable
fun getKnowableSpeciesIcon(
    speciesId: Int?,
): ImageVector {
    // With an id, KnownSpecies.parse picks the species whose icon is shown.
    return speciesId?.let { KnownSpecies.parse(it).icon } ?: vectorResource(Res.drawable.unknown_species)
}

/**
 * Custom species text is never matched to a known species, so it always becomes UNKNOWN.
 */
fun PatientSpecies.toKnownSpecies(): KnownSpecies = when (this) {
    is PatientSpecies.FromDb -> KnownSpecies.parse(speciesId)
    is PatientSpecies.Custom -> KnownSpecies.UNKNOWN
}

fun FullPatient.toPatientItem(
    stringsRepository: StringsRepository,
): PatientItem {
    // Species and breed follow the custom-over-database rule; syncError is always null here, and
    // the owner fields are null when the patient has no owner.
    return PatientItem(
        id = patient.id,
        name = patient.name,
        ownerId = owner?.id,
        ownerName = owner?.name,
        species = getPatientSpeciesOrNull(stringsRepository),
        breed = getPatientBreedOrNull(stringsRepository),
        syncError = null,
        lastModified = patient.lastModified,
    )
}
