/*
 * Three filter choices over blocked status: blocked, unblocked and all. Each holds the string
 * resource shown as its label.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.blocked
import zalnenex.app.generated.resources.unblocked
import org.jetbrains.compose.resources.StringResource

enum class TelemedicineBlockFilter(
	val title: StringResource
) {

	BLOCKED(Res.string.blocked),
	UNBLOCKED(Res.string.unblocked),
	ALL(Res.string.all)
}
