/*
 * Roots every resource accessor. The empty nested objects serve only as receivers for extension
 * properties, and readBytes and getUri prepend the shared resource directory to a relative path
 * before handing it to the library.
 */
package velmera.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  public object drawable

  public object string

  public object font

  public object plurals

  public object array

  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/velmera.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/velmera.composeapp.generated.resources/" + path)
}
