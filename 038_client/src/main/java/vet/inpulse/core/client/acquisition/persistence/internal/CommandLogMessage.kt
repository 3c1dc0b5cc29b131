/*
 * Lazily builds the log text for a received command, so the string is formed only when invoked.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

private class CommandLogMessage(private val command: AcquisitionPersistenceCommand) : () -> String {
    override fun invoke(): String {
        return "Received command: $command"
    }
}
