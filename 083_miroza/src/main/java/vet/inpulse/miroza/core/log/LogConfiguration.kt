package vet.inpulse.miroza.core.log

/**
 * Both flags default to false, so message logging is only on when asked for.
 */
data class LogConfiguration(

    /** Logs all incoming messages if set to true */
    val engineLogIncomingMessages: Boolean = false,

    /** Logs all outgoing messages if set to true */
    val engineLogOutgoingMessages: Boolean = false,
)
