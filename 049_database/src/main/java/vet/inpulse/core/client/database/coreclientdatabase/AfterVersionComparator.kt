package vet.inpulse.core.client.database.coreclientdatabase

import app.cash.sqldelight.db.AfterVersion

// Orders migration callbacks by the schema version they run after.
public class AfterVersionComparator<T> : Comparator<AfterVersion> {
    /**
     * Ties between equal afterVersion values return zero, so callbacks for the same version keep
     * no defined order among themselves beyond what the sorting call preserves.
     */
    override fun compare(a: AfterVersion, b: AfterVersion): Int =
        compareValues(a.afterVersion, b.afterVersion)
}
