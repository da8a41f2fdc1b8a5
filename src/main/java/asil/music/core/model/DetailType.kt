/*
 * Lists the content kinds a detail can carry, including none.
 */
package asil.music.core.model

enum class DetailType {
    NONE, TEXT, IMAGE, AUDIO, VIDEO
}
