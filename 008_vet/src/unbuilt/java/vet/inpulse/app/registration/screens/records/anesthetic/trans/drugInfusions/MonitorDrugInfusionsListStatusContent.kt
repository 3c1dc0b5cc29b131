/*
 * Renders the body of a drug-infusion list from a FilteredListAdapter list status, showing one
 * view per state. The class is itself a composable function value that takes an
 * AnimatedContentScope and the status, so it can be passed wherever such a content lambda is
 * expected; the scope argument is never read. The constructor captures the view model, the string
 * lookup, the host column, the screen, a coroutine scope and the navigator. The success branch
 * sends item clicks and deletions back through them.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.error_searching_infusions
import zalnenex.app.generated.resources.no_infusions_message

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListViewModel
import vet.inpulse.app.registration.views.records.anesthetic.trans.drugInfusions.MonitorDrugInfusionsListView
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.views.SimpleLoadingView
import vet.inpulse.app.shared.views.SimpleMessageView
import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.repository.StringsRepository

/**
 * thisColumn should be the ColumnScope of the column that hosts this content, because every branch
 * sizes itself with that scope's weight modifier.
 */
class MonitorDrugInfusionsListStatusContent(
    private val viewModel: MonitorDrugInfusionsListViewModel,
    private val stringsRepository: StringsRepository,
    private val thisColumn: ColumnScope,
    private val screen: MonitorDrugInfusionsListScreen,
    private val scope: CoroutineScope,
    private val navigator: Navigator
): @Composable ( AnimatedContentScope, FilteredListAdapter.ListStatus<DrugInfusionElement, Unit, Unit, Unit> ) -> Unit{
    /**
     * Runs on each recomposition with the current status, here named it. The lambdas below reuse
     * that name for their own argument.
     */
    @Composable
    override fun invoke(
        animatedContent: AnimatedContentScope,
        it: FilteredListAdapter.ListStatus<DrugInfusionElement, Unit, Unit, Unit>
    ) {
        // weight() needs the enclosing column's scope
        with(thisColumn) {
            // Every branch applies weight(1F), so whichever view is shown takes the height the
            // column has left after its other children.
            when(it) {
                is FilteredListAdapter.ListStatus.Success -> {
                    // componentView builds an item's label by resolving the drug from the item's
                    // drugId through the view model, then asking the strings repository for its
                    // name. dateView passes its argument to getTime for display.
                    MonitorDrugInfusionsListView (
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1F),
                        itemList = it.itemList,
                        componentView = {
                            val drug = viewModel.getDrugFromId(it.drugId)
                            stringsRepository.getDrugName(drug)
                        },
                        dateView = {
                            stringsRepository.getTime(it)
                        },
                        onItemClicked = { drug ->
                            drug.id?.let {
                                // Here it is the non-null drug id, so clicking an item whose id is
                                // null does nothing. Otherwise the profile opens with the same
                                // view model, scope, navigator and screen.
                                MonitorDrugInfusionsListScreen.openMonitorDrugInfusionProfile(
                                    viewModel,
                                    scope,
                                    navigator,
                                    screen,
                                    it
                                )
                            }
                        },
                        onDelete = { drugInfusion -> viewModel.deleteDrugInfusion(drugInfusion) }
                    )
                }
                is FilteredListAdapter.ListStatus.Empty -> {
                    // The Empty and Error branches use identical layout and padding and differ
                    // only in the message resource.
                    SimpleMessageView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1F)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        message = stringResource(Res.string.no_infusions_message)
                    )
                }
                is FilteredListAdapter.ListStatus.Error -> {
                    SimpleMessageView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1F)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        message = stringResource(Res.string.error_searching_infusions)
                    )
                }
                is FilteredListAdapter.ListStatus.Loading,
                FilteredListAdapter.ListStatus.UnInitialized -> {
                    // Loading and UnInitialized share one loading view, so no list or message
                    // appears until a result arrives.
                    SimpleLoadingView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1F)
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }
        }
    }
}
