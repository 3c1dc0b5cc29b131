/*
 * Groups resource kinds into nested Res objects. Builds each resource path under one fixed
 * package-specific prefix, either to read the bytes or to resolve the URI.
 */
package vet.inpulse.krafiks_compose.generated.resources

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public object Res {
  @StabilityInferred(parameters = 1)
  public object drawable

  @StabilityInferred(parameters = 1)
  public object string

  @StabilityInferred(parameters = 1)
  public object array

  @StabilityInferred(parameters = 1)
  public object plurals

  @StabilityInferred(parameters = 1)
  public object font

  /**
   * The path is appended after the prefix's trailing slash as is, so it must be relative to that
   * folder.
   */
  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/vet.inpulse.krafiks_compose.generated.resources/$path")

  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/vet.inpulse.krafiks_compose.generated.resources/$path")
}
