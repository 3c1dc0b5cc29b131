/*
 * Builds resource paths by prefixing the given path with this module's composeResources folder.
 * readBytes suspends while it reads the file's bytes, and getUri returns the file's URI. The empty
 * nested objects only group resources by kind.
 */
package vet.inpulse.anestheticReportChartBuilder.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @OptIn(ExperimentalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/vet.inpulse.anestheticReportChartBuilder.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/vet.inpulse.anestheticReportChartBuilder.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
