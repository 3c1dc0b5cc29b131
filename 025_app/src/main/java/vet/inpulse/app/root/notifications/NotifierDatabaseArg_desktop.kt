package vet.inpulse.app.root.notifications

/**
 * On desktop the driver takes the full on-disk path.
 */
internal fun notifierDatabaseArg(fullPath: String, fileName: String): String = fullPath
