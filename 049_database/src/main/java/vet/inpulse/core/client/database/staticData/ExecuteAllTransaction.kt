package vet.inpulse.core.client.database.staticData

import app.cash.sqldelight.TransactionWithoutReturn

// Applies op to the queries once per list item inside a single transaction.
private class ExecuteAllTransaction(
    private val list: List<*>,
    private val op: (InpulseStaticQueries, Any?) -> Unit,
    private val impl: StaticDataDBConnectorImpl
) : (TransactionWithoutReturn) -> Unit {
    /**
     * Items run in list order within one transaction, so an exception from op stops the loop
     * before the remaining items.
     */
    override fun invoke(p1: TransactionWithoutReturn) {
        list.forEach { item ->
            impl.queries.op(item)
        }
    }
}
