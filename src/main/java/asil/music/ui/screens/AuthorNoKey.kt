/*
 * A key selector that returns null for every author.
 */
package asil.music.ui.screens

import asil.music.core.model.AuthorName

private object AuthorNoKey : Function1<AuthorName, Nothing?> {
    override fun invoke(item: AuthorName): Nothing? {
        return null
    }
}
