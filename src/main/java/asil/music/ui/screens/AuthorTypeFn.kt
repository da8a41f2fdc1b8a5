/*
 * Adapts a per-author content-type selector to an index lookup, and the result may be null.
 */
package asil.music.ui.screens

import asil.music.core.model.AuthorName

private class AuthorTypeFn(
    private val contentType: (AuthorName) -> Any?,
    private val items: List<AuthorName>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
