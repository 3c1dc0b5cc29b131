/*
 * Holds reusable composable lambdas that draw a sync-problem indicator: a SyncProblem icon with a
 * small circular badge at its top-end corner. syncProblemBadgedBox combines the other two through
 * BadgedBox. Its AnimatedVisibilityScope receiver means it can only serve as AnimatedVisibility
 * content. Keeping the lambdas as object properties creates each one once rather than on every
 * recomposition.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Singleton lambdas for RecordItemView
 */
internal object ComposableSingletonsRecordItemView {
	/**
	 * Padding comes before size, so the 12dp dot and its 1dp border sit inside an area widened by
	 * 6dp at the start and 4dp at the bottom. This offsets the dot toward the top-end corner of
	 * the badge slot.
	 */
	val syncProblemBadge: @Composable BoxScope.() -> Unit = {
		Badge(
			modifier = Modifier
				.padding(
					start = 6.dp,
					bottom = 4.dp,
				)
				.size(size = 12.dp)
				.align(alignment = Alignment.TopEnd)
				.border(
					width = 1.dp,
					color = MaterialTheme.colorScheme.onSecondaryContainer,
					shape = CircleShape,
				),
		)
	}

	/**
	 * With a null content description, accessibility services get no label from this icon.
	 */
	val syncProblemIcon: @Composable BoxScope.() -> Unit = {
		Icon(imageVector = Icons.Default.SyncProblem, contentDescription = null)
	}

	val syncProblemBadgedBox: @Composable AnimatedVisibilityScope.() -> Unit = {
		BadgedBox(
			badge = syncProblemBadge,
			content = syncProblemIcon,
		)
	}
}
