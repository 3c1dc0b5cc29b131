/*
 * Holds fixed composable lambdas for the org dashboard screen as JVM fields, so each is built
 * once, when the object is first used, and the same instance is reused on every recomposition.
 * They cover an empty slot, back, restore and done icons, a confirm label, a crop-image title and
 * an image-loading spinner.
 */
package vet.inpulse.app.root.screens.orgDashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.crop_image
import zalnenex.app.generated.resources.menu_icon_description

import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsOrgDashboardControlScreen {
	/**
	 * Draws nothing, for a slot that needs content but should show none.
	 */
	@JvmField
	val lambda_1062672326: @Composable () -> Unit = @Composable {
	}

	/**
	 * Back arrow with no description, unlike the otherwise identical lambda below, which reads the
	 * menu icon description from resources.
	 */
	@JvmField
	val lambda_119933343: @Composable () -> Unit = @Composable {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = null,
		)
	}

	@JvmField
	val lambda_563274674: @Composable () -> Unit = @Composable {
		Icon(
			imageVector = Icons.Default.Restore,
			contentDescription = null,
		)
	}

	@JvmField
	val lambda_652947081: @Composable () -> Unit = @Composable {
		Icon(
			imageVector = Icons.Default.Done,
			contentDescription = null,
		)
	}

	@JvmField
	val lambda_1920170312: @Composable () -> Unit = @Composable {
		Icon(
			imageVector = Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = stringResource(
				resource = Res.string.menu_icon_description,
			),
		)
	}

	/**
	 * The RowScope receiver lets it fill a row content slot, such as a button's label.
	 */
	@JvmField
	val lambda_358730037: @Composable RowScope.() -> Unit = @Composable {
		Text(
			text = stringResource(
				resource = Res.string.confirm,
			),
		)
	}

	@JvmField
	val lambda_587633215: @Composable () -> Unit = @Composable {
		Text(
			text = stringResource(
				resource = Res.string.crop_image,
			),
			style = MaterialTheme.typography.titleLarge,
		)
	}

	/**
	 * Shown while an async image is loading; the loading-state argument is not read.
	 */
	@JvmField
	val lambda_687141180: @Composable SubcomposeAsyncImageScope.(
		AsyncImagePainter.State.Loading,
	) -> Unit = @Composable {
		CircularProgressIndicator()
	}
}
