package vet.inpulse.app.root.viewModels.orgDashboard

    internal class ApplyQueryFilter(
        private val viewModel: OrganizationReportDetailViewModel,
    ) : suspend (String) -> Unit {

        override suspend fun invoke(query: String) {
            val currentState = viewModel._listStatus.value

            // While the list is still loading the query is dropped, not queued, so it is not
            // reapplied when loading ends.
            if (currentState !is OrganizationReportDetailStatus.Loading) {
                viewModel.applyFilter(query)
            }
        }
    }
