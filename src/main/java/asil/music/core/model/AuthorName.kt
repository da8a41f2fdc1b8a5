/*
 * Enumerates author names; NONE comes first, so its ordinal is zero.
 */
package asil.music.core.model

enum class AuthorName {
    NONE,
    ABDOLLAH_DAVAMI,
    MAHMOUD_KARIMI,
    MOHAMMADREZA_SHAJARIAN
}
