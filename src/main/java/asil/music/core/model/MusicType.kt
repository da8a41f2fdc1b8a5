/*
 * Enumerates five music types; declaration order sets each ordinal, so reordering them changes
 * those ordinals.
 */
package asil.music.core.model

enum class MusicType {
    NONE,
    TASNIF,
    AVAZ,
    SOLO,
    FOLKLORE
}
