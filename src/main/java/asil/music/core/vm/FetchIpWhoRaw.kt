/*
 * Wraps the top-level fetchIpWho call as an invokable object that returns its nullable string.
 */
package asil.music.core.vm

import com.taltetec.fetchIpWho

internal class FetchIpWhoRaw { operator fun invoke(): String? = fetchIpWho() }
