/*
 * Adapts a per-author key selector to an index, by looking up items[index].
 */
package asil.music.ui.screens

import asil.music.core.model.AuthorName

private class AuthorKeyFn(
    private val key: (AuthorName) -> Any,
    private val items: List<AuthorName>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
