/*
 * A function object that passes its captured coach to the author click callback.
 */
package asil.music.ui.screens

import asil.music.core.model.AuthorName

private class AuthorClickAction(
    private val onAuthorClick: (AuthorName?) -> Unit,
    private val coach: AuthorName
) : () -> Unit {
    override fun invoke() {
        onAuthorClick(coach)
    }
}
