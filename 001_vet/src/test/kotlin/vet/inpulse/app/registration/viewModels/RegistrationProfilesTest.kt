/*
 * Drives the registration view models for patients, owners, veterinarians and establishments, then
 * checks what reaches the local database and the backend's object store. Each test gets its own
 * program, which is closed after the test. Helpers wrap the common waits: clinic signs in and
 * syncs so species and breeds exist, and loaded waits for a list's first Success. saved waits for
 * a valid form, saves and awaits onSaved, while ready waits until the event bus has a subscriber.
 * Species and breed picks are sent on that bus as the picker screens would send them, so a patient
 * profile is made ready before any pick is sent.
 */
package vet.inpulse.app.registration.viewModels

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import com.attafitamim.krop.core.crop.CropResult
import io.github.vinceglb.filekit.PlatformFile
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.establishments.uploadLogo
import vet.inpulse.app.registration.viewModels.establishments.EstablishmentProfileViewModel
import vet.inpulse.app.registration.viewModels.owners.OwnerProfileViewModel
import vet.inpulse.app.registration.viewModels.patients.ChangeBreedRequest
import vet.inpulse.app.registration.viewModels.patients.ChangeSpeciesRequest
import vet.inpulse.app.registration.viewModels.patients.PatientProfileViewModel
import vet.inpulse.app.registration.viewModels.patients.PatientRegistrationNotification
import vet.inpulse.app.registration.viewModels.patients.breed.BreedsListViewModel
import vet.inpulse.app.registration.viewModels.patients.species.SpeciesListViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianProfileViewModel
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.app.testing.syncToEnd
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.shared.utils.toUuid

/** J2: patients (with the species and breed pickers), owners, veterinarians and establishments. */
class RegistrationProfilesTest {
    /**
     * The test class is instantiated once per test, so each test starts with its own program, and
     * stop closes it.
     */
    private val program = AppTestEnvironment()
    /**
     * Getters rather than stored values, so each use looks the object up in this program's Koin
     * container.
     */
    private val db get() = program.koin.get<ClientDataRepository>()
    private val bus get() = program.koin.get<RegistrationAppEventBus>()

    @AfterTest
    fun stop() = program.close()

    /** Signs in to the clinic; its first sync brings the species and breeds, as after access selection. */
    private suspend fun clinic() {
        // The clinic id arrives as a string and is turned into a Uuid for the sync.
        program.syncToEnd(program.signInToClinic().id.toUuid())
    }

    /**
     * Takes the first Success whatever its filter and returns its items. Other states are skipped,
     * and the call fails after 10 seconds.
     */
    private suspend fun <T> BaseListViewModel<*, T, *, *, *>.loaded(): List<T> = withTimeout(10.seconds) {
        listStatus.first { it is FilteredListAdapter.ListStatus.Success }
    }.let { (it as FilteredListAdapter.ListStatus.Success).itemList }

    private suspend fun BaseProfileViewModel<*, *, *, *>.saved() = coroutineScope {
        // The form is checked asynchronously; a user's click comes after the check shows it valid.
        withTimeout(10.seconds) { validationState.first { it.isValid } }
        // Subscribed undispatched before save, so the onSaved emission cannot pass before anyone
        // collects it.
        val saved = async(start = CoroutineStart.UNDISPATCHED) { onSaved.first() }
        save()
        withTimeout(10.seconds) { saved.await() }
    }

    /** A profile listens to the pickers only once it has loaded. */
    private suspend fun PatientProfileViewModel.ready() = apply {
        // Waits on the bus's subscriber count rather than on this profile, so any subscriber
        // satisfies it. A count above zero is taken to mean the profile has loaded.
        withTimeout(10.seconds) { bus.events.subscriptionCount.first { it > 0 } }
    }

    private fun png(): PlatformFile {
        // Removed only when the JVM exits, since the upload reads this file after the function
        // returns.
        val file = File.createTempFile("image", ".png").apply { deleteOnExit() }
        // Writes a blank 40 by 20 RGB image as PNG, which gives the pickers a real image file.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", file)
        return PlatformFile(file)
    }

    @Test
    fun anOwnerAPatientWithPickedSpeciesAndBreedAVetWithSignatureAndAnEstablishmentWithLogo() = runBlocking<Unit> {
        clinic()
        val ownerId = Uuid.random()
        OwnerProfileViewModel(ownerId).apply {
            changeName("Maria Silva")
            changeEmail("maria@example.com")
            changePhone("11999998888")
            // saved first waits for the form to turn valid, so this also checks that the name,
            // e-mail and phone are accepted.
            saved()
        }

        val patientId = Uuid.random()
        // ready returns the same profile, so the picks sent below reach the object this test keeps
        // using.
        val patient = PatientProfileViewModel(patientId).ready()
        patient.changeName("Mia")
        patient.changeWeight("4")
        patient.changeOwner(ownerId)
        // The species picker lists the species of the database; its pick reaches the profile through the bus.
        val cat = SpeciesListViewModel().loaded().single { it.id == KnownSpecies.CAT.dbId }
        // The event carries the patient id, which is how the profile knows the pick is meant for
        // it.
        bus.sendEvent(RegistrationAppEvent.SpeciesPicked(patientId, ChangeSpeciesRequest.FromDb(cat.id)))
        withTimeout(10.seconds) { patient.species.first { it != null } }
        // The breed picker opened for that species lists only its breeds.
        val breeds = BreedsListViewModel(cat.id).loaded()
        // The breed list is passed as the failure message, so a broken check shows which breed was
        // wrong.
        assertTrue(breeds.isNotEmpty() && breeds.all { it.speciesId == cat.id }, breeds.toString())
        bus.sendEvent(RegistrationAppEvent.BreedPicked(patientId, ChangeBreedRequest.FromDb(breeds.first().id)))
        withTimeout(10.seconds) { patient.breed.first { it != null } }
        // The owner set by id also loads asynchronously, so it is awaited before saving.
        withTimeout(10.seconds) { patient.owner.first { it?.id == ownerId } }
        patient.saved()

        // getOrThrow fails the test on a database error, and assertNotNull fails it if no patient
        // was stored.
        val stored = assertNotNull(db.loadFullPatient(patientId).getOrThrow())
        assertEquals("Mia", stored.patient.name)
        assertEquals(cat.id, stored.patient.speciesId)
        assertEquals(breeds.first().id, stored.patient.breedId)
        // The weight typed as "4" is stored as the float 4f.
        assertEquals(4f, stored.patient.weight)
        assertEquals("Maria Silva", stored.owner?.name)

        // Edited later in a new profile screen.
        val edit = PatientProfileViewModel(patientId)
        // A new view model on the same id loads from the database, so the name is awaited before
        // any edit.
        withTimeout(10.seconds) { edit.name.first { it == "Mia" } }
        // Once loaded, the form matches the stored patient.
        withTimeout(10.seconds) { edit.hasChanges.first { !it } }
        edit.changeName("Mia Siamesa")
        // hasChanges turns true only once the form differs from what was loaded.
        withTimeout(10.seconds) { edit.hasChanges.first { it } }
        edit.saved()
        assertEquals("Mia Siamesa", db.loadFullPatient(patientId).getOrThrow()?.patient?.name)

        // Images go to the stand-in's storage, and their url into the records.
        val vetId = Uuid.random()
        VeterinarianProfileViewModel(vetId).apply {
            changeName("Dra. Ana Costa")
            changeCrmv("12345")
            confirmChangeSignatureImage(png())
            // Waits for either outcome, so a failed upload ends the wait at once and shows in the
            // assertion message instead of as a timeout.
            val signature = withTimeout(20.seconds) { signatureState.first { it is LogoState.Ready || it is LogoState.Failed } }
            val url = assertIs<LogoState.Ready>(signature, signature.toString()).url
            // The url ends with the object's key, so some key in the backend store must be a
            // suffix of it.
            assertTrue(program.backend.backend.store.read { s -> s.objects.keys.any { url.endsWith(it) } }, url)
            saved()
            // The saved veterinarian holds exactly the url the upload produced.
            assertEquals(url, db.loadVeterinarian(vetId).getOrThrow()?.signatureUrl)
        }
        val establishmentId = Uuid.random()
        EstablishmentProfileViewModel(establishmentId).apply {
            changeName("Hospital Vet Centro")
            confirmChangeLogo(png())
            val logo = withTimeout(20.seconds) { logoState.first { it is LogoState.Ready || it is LogoState.Failed } }
            val url = assertIs<LogoState.Ready>(logo, logo.toString()).url
            saved()
            // As for the signature, the stored establishment keeps the url of the uploaded logo.
            assertEquals(url, db.loadEstablishment(establishmentId).getOrThrow()?.logoUrl)
        }
    }

    @Test
    fun theCroppedEstablishmentLogoIsTheOneUploaded() = runBlocking<Unit> {
        // Sign-in only: this test needs no synced species.
        program.signInToClinic()
        EstablishmentProfileViewModel(Uuid.random()).apply {
            // The cropper's result for a picked image: the preview then shows, and confirm uploads, this crop.
            val selected = mutableStateOf<PlatformFile?>(null)
            // A 12 by 8 bitmap is passed as the cropper's successful result, the way the screen's
            // handler receives it.
            uploadLogo(CropResult.Success(ImageBitmap(12, 8)), this, selected)
            // The !! fails the test if uploadLogo did not set a file.
            confirmChangeLogo(selected.value!!)
            val logo = withTimeout(20.seconds) { logoState.first { it is LogoState.Ready || it is LogoState.Failed } }
            val url = assertIs<LogoState.Ready>(logo, logo.toString()).url
            // Exactly one stored object must match the url, or single fails.
            val stored = program.backend.backend.store.read { s -> s.objects.entries.single { url.endsWith(it.key) }.value }
            val image = ImageIO.read(Base64.getDecoder().decode(stored.data).inputStream())
            // The decoded stored image has the crop's 12 by 8 size, so the cropped bitmap is what
            // was sent.
            assertEquals(12 to 8, image.width to image.height)
        }
    }

    @Test
    fun aProfileWithoutNameOrSpeciesOrWithABadEmailIsNotSaved() = runBlocking<Unit> {
        clinic()
        val patientId = Uuid.random()
        val patient = PatientProfileViewModel(patientId).ready()
        // A new form shows both errors at once.
        withTimeout(10.seconds) { patient.validationState.first { it.nameEmpty && it.speciesEmpty } }
        patient.changeName("Rex")
        withTimeout(10.seconds) { patient.validationState.first { !it.nameEmpty && it.speciesEmpty } }
        // Subscribed before save so the refusal notification is not missed.
        val refused = async(start = CoroutineStart.UNDISPATCHED) { patient.notifications.first() }
        patient.save()
        // The refusal arrives as FailedToSavePatient, and the null load below shows nothing was
        // written.
        assertEquals(PatientRegistrationNotification.FailedToSavePatient, withTimeout(10.seconds) { refused.await() })
        assertNull(db.loadFullPatient(patientId).getOrThrow())

        // A custom species name, not taken from the database, also satisfies the species rule.
        patient.changeSpecies(ChangeSpeciesRequest.Custom("Jabuti"))
        withTimeout(10.seconds) { patient.validationState.first { it.isValid } }

        val owner = OwnerProfileViewModel(Uuid.random())
        owner.changeName("Maria")
        withTimeout(10.seconds) { owner.validationState.first { it.isValid } }
        owner.changeEmail("maria.example.com")
        // A value without an at-sign is flagged as emailInvalid and makes the whole form invalid.
        withTimeout(10.seconds) { owner.validationState.first { it.emailInvalid && !it.isValid } }
        // An empty e-mail is allowed.
        owner.changeEmail("")
        withTimeout(10.seconds) { owner.validationState.first { it.isValid } }
    }

    @Test
    fun pickingAnotherSpeciesDropsTheBreedOfThePreviousOne() = runBlocking<Unit> {
        clinic()
        val patientId = Uuid.random()
        val patient = PatientProfileViewModel(patientId).ready()
        bus.sendEvent(RegistrationAppEvent.SpeciesPicked(patientId, ChangeSpeciesRequest.FromDb(KnownSpecies.DOG.dbId)))
        withTimeout(10.seconds) { patient.species.first { it != null } }
        // Any dog breed would do here, so the first one the database lists is used.
        val dogBreed = BreedsListViewModel(KnownSpecies.DOG.dbId).loaded().first()
        bus.sendEvent(RegistrationAppEvent.BreedPicked(patientId, ChangeBreedRequest.FromDb(dogBreed.id)))
        // A breed picked from the database ends up in the profile as PatientBreed.FromDb.
        assertIs<PatientBreed.FromDb>(withTimeout(10.seconds) { patient.breed.first { it != null } })

        // Another species clears it.
        bus.sendEvent(RegistrationAppEvent.SpeciesPicked(patientId, ChangeSpeciesRequest.FromDb(KnownSpecies.CAT.dbId)))
        // Once the species changes, the breed goes back to null.
        withTimeout(10.seconds) { patient.breed.first { it == null } }
        // The species is now the cat row from the database, not a custom name.
        assertEquals(KnownSpecies.CAT.dbId, (patient.species.value as? PatientSpecies.FromDb)?.speciesId)
    }
}
