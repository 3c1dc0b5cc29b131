/*
 * Bundles the signed-in account's details with the sign-out, change-access and org-manager
 * callbacks into an object that can be used as lazy-list item content. When invoked, it renders
 * them through AuthView.
 */
package vet.inpulse.app.root.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.auth.AuthView

/**
 * Implements the composable item-content function type directly, so an instance can be handed to a
 * lazy list as item content. Every field goes to AuthView unchanged.
 */
internal class AuthSectionItem(
    private val personName: String,
    private val email: String,
    private val accessName: String,
    private val isOrg: Boolean,
    private val pictureUrl: String?,
    private val showChangeAccessButton: Boolean,
    private val onSignOutRequest: () -> Unit,
    private val onChangeAccessRequested: () -> Unit,
    private val onOpenOrgManagerRequest: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    /**
     * The LazyItemScope receiver arrives as the item parameter and is not used.
     */
    @Composable
    override fun invoke(item: LazyItemScope) {
        // Padding is 16dp at the start, 24dp at the end, 8dp below and none above. Because
        // fillMaxWidth comes after padding, the view fills only the width left inside that
        // padding.
        AuthView(
            modifier = Modifier
                .padding(
                    start = 16.dp,
                    end = 24.dp,
                    bottom = 8.dp
                )
                .fillMaxWidth(),
            personName = personName,
            email = email,
            accessName = accessName,
            isOrg = isOrg,
            pictureUrl = pictureUrl,
            showChangeAccessButton = showChangeAccessButton,
            onSignOutRequest = onSignOutRequest,
            onChangeAccessRequested = onChangeAccessRequested,
            onOpenOrgManagerRequest = onOpenOrgManagerRequest,
        )
    }
}
