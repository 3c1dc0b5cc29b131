/*
 * Gives an SqlDriver SQLDelight's suspending transaction API through SuspendingTransacterImpl.
 */
package vet.inpulse.sqlite

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.SqlDriver

internal class SqlTransacter(driver: SqlDriver) : SuspendingTransacterImpl(driver)
