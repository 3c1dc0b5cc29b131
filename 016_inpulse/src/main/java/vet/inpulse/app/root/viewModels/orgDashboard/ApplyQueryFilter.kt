package vet.inpulse.app.root.viewModels.orgDashboard

    internal class ApplyQueryFilter(
        private val viewModel: OrganizationReportDetailViewModel,
    ) : suspend (String) -> Unit {

        override suspend fun invoke(query: String) {
            val currentState = viewModel._listStatus.value

            // While the list is still loading the query is not applied here; the load applies the
            // current query itself when it ends.
            if (currentState !is OrganizationReportDetailStatus.Loading) {
                viewModel.applyFilter(query)
            }
        }
    }
