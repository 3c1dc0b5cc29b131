/*
 * Checks the phrase bank through its view models against a backend started for each session. The
 * sync test saves and edits a phrase in one signed-in program, syncs it, then reads it back in a
 * second program. Both programs point at the same temporary state file, so what the first uploads
 * is what the second downloads. The validation test drives the detail form through its refusals
 * and validation states. Every save is awaited by subscribing to savedPhraseIds or notifications
 * before save is called, so the emission cannot be missed.
 */
package vet.inpulse.app.phrase_bank.viewModels

import java.nio.file.Files
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.app.testing.syncToEnd
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.models.phraseBank.PhraseBankItem
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.stubs.backend.BackendStubConfig

/** J18: the user's phrase bank, edited in Settings and carried to the user's other computers by the sync. */
class PhraseBankTest {
    /**
     * Created once per test instance. Each session starts a fresh program, and this file is the
     * only thing that carries backend data from one session to the next.
     */
    private val stateFile = Files.createTempDirectory("phrases-backend").resolve("state.json")

    @AfterTest
    fun cleanUp() {
        // Deletes the whole directory, not just the file, because createTempDirectory made it for
        // this test alone.
        stateFile.parent.toFile().deleteRecursively()
    }

    /**
     * Port 0 lets the backend take any free port, so the two sessions never clash over a port
     * number.
     */
    private fun session() = AppTestEnvironment(BackendStubConfig(port = 0, stateFile = stateFile))

    /** The phrases the list screen shows for [query]. */
    private suspend fun shown(query: String): List<PhraseBankItem> {
        val list = PhraseBankListViewModel()
        list.changeFilter(setOf(PhraseBankFilter.Query(query)))
        // Waits for a Success whose filter equals the one just set. If the list first emits a
        // Success for some other filter, first skips it and keeps waiting until the filter is
        // Query(query).
        return withTimeout(10.seconds) {
            list.listStatus.first { (it as? FilteredListAdapter.ListStatus.Success)?.filter == setOf(PhraseBankFilter.Query(query)) }
        }.let { (it as FilteredListAdapter.ListStatus.Success).itemList }
    }

    @Test
    fun aPhraseWrittenAndEditedOnOneComputerIsFoundOnAnother() = runBlocking<Unit> {
        // Fixed before either session, so the second session can pick out this same phrase among
        // any others.
        val id = Uuid.random()
        session().use { first ->
            val org = first.signInToClinic().id.toUuid()
            first.syncToEnd(org)
            // Opened with no starting label, unlike the reopened form below, so CONCLUSION is set
            // by hand.
            val details = PhraseBankDetailViewModel(id, null)
            details.updateLabels(listOf(PhraseLabel.CONCLUSION))
            details.updateTag("Eixo")
            details.updateText("Eixo elétrico dentro da normalidade.")
            // UNDISPATCHED runs the coroutine up to its first suspension at once. It is therefore
            // already collecting savedPhraseIds when save emits.
            val saved = async(start = CoroutineStart.UNDISPATCHED) { details.savedPhraseIds.first() }
            details.save()
            assertEquals(id, withTimeout(10.seconds) { saved.await() })

            // Reopened, edited and saved again.
            val edit = PhraseBankDetailViewModel(id, PhraseLabel.CONCLUSION)
            // The tag was typed as "Eixo" but comes back as "eixo". Waiting for it here makes sure
            // the edit below is applied to the loaded phrase.
            withTimeout(10.seconds) { edit.phraseTag.first { it == "eixo" } }
            edit.updateText("Eixo elétrico dentro da normalidade. Sem desvios.")
            val savedAgain = async(start = CoroutineStart.UNDISPATCHED) { edit.savedPhraseIds.first() }
            edit.save()
            withTimeout(10.seconds) { savedAgain.await() }
            // The cast to V2, the item type with tag and labels, fails the test if the phrase
            // comes back as another kind.
            val found = shown("eixo").single { it.id == id } as PhraseBankItem.V2
            assertEquals("eixo", found.tag)
            assertEquals(listOf(PhraseLabel.CONCLUSION), found.labels)

            // The sync sends the user's phrase bank to the object storage.
            assertIs<SyncProgress.Completed>(first.syncToEnd(org))
            // Reads the backend's object map directly and takes the one key ending in
            // /phrase_bank.json. single fails if there are none or more than one.
            val uploaded = first.backend.backend.store.read { s -> s.objects.filterKeys { it.endsWith("/phrase_bank.json") }.values.single() }
            // Stored objects keep their data as Base64, so it is decoded before the edited
            // sentence is looked for.
            assertTrue(String(Base64.getDecoder().decode(uploaded.data)).contains("Sem desvios."))
        }

        // A fresh program with no local data. Only the shared state file links it to the first
        // session.
        session().use { second ->
            val org = second.signInToClinic().id.toUuid()
            assertIs<SyncProgress.Completed>(second.syncToEnd(org))
            // Searching on the added sentence proves that the edited version, not the first save,
            // reached this program.
            assertEquals("Eixo elétrico dentro da normalidade. Sem desvios.", shown("sem desvios").single { it.id == id }.phrase)
        }
    }

    @Test
    fun aPhraseNeedsTextALabelOfItsUsageAndATagNoOtherPhraseHas() = runBlocking<Unit> {
        // The default environment is enough here, since this test needs no backend state shared
        // across sessions.
        AppTestEnvironment().use { program ->
            program.signInToClinic()
            val first = PhraseBankDetailViewModel(Uuid.random(), PhraseLabel.CONCLUSION)
            // This is the tag the second phrase later tries to reuse.
            first.updateTag("ritmo2")
            first.updateText("Ritmo sinusal.")
            val saved = async(start = CoroutineStart.UNDISPATCHED) { first.savedPhraseIds.first() }
            first.save()
            withTimeout(10.seconds) { saved.await() }

            // Opened from the conclusion field, a phrase starts with that label.
            val other = PhraseBankDetailViewModel(Uuid.random(), PhraseLabel.CONCLUSION)
            assertEquals(listOf(PhraseLabel.CONCLUSION), other.phraseLabels.value)
            // Waits for the asynchronous check to settle: the text is empty and a label is set, so
            // the only expected refusal is the missing text.
            withTimeout(10.seconds) { other.validationState.first { it.phraseIsEmpty && !it.labelsAreEmpty } }
            // Subscribes to notifications before save, for the same reason as savedPhraseIds
            // above, and returns the first refusal.
            suspend fun refusal(): PhraseBankDetailNotification {
                val note = async(start = CoroutineStart.UNDISPATCHED) { other.notifications.first() }
                other.save()
                return withTimeout(10.seconds) { note.await() }
            }
            assertEquals(PhraseBankDetailNotification.PhraseIsEmpty, refusal())

            other.updateText("Taquicardia.")
            other.updateLabels(listOf(PhraseLabel.COMMENTS))
            // With text present, replacing the label with COMMENTS alone gives InvalidLabel
            // instead of PhraseIsEmpty.
            assertEquals(PhraseBankDetailNotification.InvalidLabel, refusal())

            // Tags are compared without case or surrounding blanks.
            other.updateTag(" RITMO2 ")
            // " RITMO2 " trimmed and lower-cased is "ritmo2", which the first phrase already
            // holds, so the form turns invalid.
            withTimeout(10.seconds) { other.validationState.first { it.tagAlreadyExists && !it.isValid } }
            other.updateTag("taqui")
            // A tag no other phrase has makes the whole form valid.
            withTimeout(10.seconds) { other.validationState.first { it.isValid } }
        }
    }
}
