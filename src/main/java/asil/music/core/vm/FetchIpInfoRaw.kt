/*
 * Wraps the top-level fetchIpInfo call as an invokable object that returns its nullable string.
 */
package asil.music.core.vm

import com.taltetec.fetchIpInfo

internal class FetchIpInfoRaw { operator fun invoke(): String? = fetchIpInfo() }
