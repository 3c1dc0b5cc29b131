/*
 * Models the root screen: loading, anonymous, or signed in with no access options, a choice to
 * make, or a choice made. Every signed-in state carries the person's name and email.
 */
package vet.inpulse.app.root.viewModels

import vet.inpulse.app.shared.auth.AccessOption

public sealed interface RootViewState {

  public data object Loading : RootViewState

  public data object Anonymous : RootViewState

  public sealed interface Authenticated : RootViewState {
    public val personName: String
    public val email: String


    public data class NoAccessOptions(
      override val personName: String,
      override val email: String,
    ) : Authenticated

    public data class SelectAccess(
      override val personName: String,
      override val email: String,
      val options: List<AccessOption>,
    ) : Authenticated

    /**
     * Only this state leads the Uuid collector to emit an org id, and only when selected is an
     * organization access.
     */
    public data class AccessSelected(
      override val personName: String,
      override val email: String,
      val avatarUrl: String?,
      val options: List<AccessOption>,
      val selected: AccessOption,
    ) : Authenticated {
      /**
       * Computed once from options, so two options give true while one or none give false.
       */
      public val canChangeAccess: Boolean = options.size > 1
    }


  }
}
