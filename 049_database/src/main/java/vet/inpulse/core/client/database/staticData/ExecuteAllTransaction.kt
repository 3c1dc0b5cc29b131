package vet.inpulse.core.client.database.staticData

import app.cash.sqldelight.TransactionWithoutReturn
import vet.inpulse.core.client.database.StaticDataQueries

// Applies op to the queries once per list item inside a single transaction.
private class ExecuteAllTransaction(
    private val list: List<*>,
    private val op: (StaticDataQueries, Any?) -> Unit,
    private val impl: StaticDataDBConnectorImpl
) : (TransactionWithoutReturn) -> Unit {
    /**
     * Items run in list order within one transaction, so an exception from op stops the loop
     * before the remaining items.
     */
    override fun invoke(transaction: TransactionWithoutReturn) {
        list.forEach { item ->
            op(impl.queries, item)
        }
    }
}
