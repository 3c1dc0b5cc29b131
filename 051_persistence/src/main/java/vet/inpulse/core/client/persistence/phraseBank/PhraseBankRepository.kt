package vet.inpulse.core.client.persistence.phraseBank

import kotlin.Result
import kotlin.Unit

import okio.Path

import vet.inpulse.core.models.phraseBank.PhraseBank

/**
 * Interface for the phrase bank repository to handle phrase bank data operations.
 *
 * Methods in this interface return [Result] to handle success and failure cases.
 * - Success: contains the relevant data (e.g., loaded [PhraseBank], or [Unit] for save).
 * - Failure: contains the exception that occurred.
 */
interface PhraseBankRepository {

    /**
     * Suspending function to load [PhraseBank] from the file system for a specific user.
     * @param userId The ID of the user for whom to load the phrase bank.
     * @return [Result] containing the loaded [PhraseBank] object (null if the file is empty) or the error.
     */
    suspend fun load(userId: String): Result<PhraseBank?>

    /**
     * Suspending function to save the given [PhraseBank] object to the file system for a specific user.
     * @param phraseBank The [PhraseBank] object to save.
     * @param userId The ID of the user for whom to save the phrase bank.
     * @return A [Result] containing [Unit] on success, or the error on failure.
     */
    suspend fun save(phraseBank: PhraseBank, userId: String): Result<Unit>

    /**
     * Gets the file path for a user's phrase bank.
     * @param userId The ID of the user.
     * @return The [Path] to the user's phrase bank file.
     */
    fun getUserPhraseBankFilePath(userId: String): Path
}
