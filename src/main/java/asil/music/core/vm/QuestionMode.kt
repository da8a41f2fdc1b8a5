/*
 * Question mode, with Other used when neither the note flag nor the radif flag is set.
 */
package asil.music.core.vm

enum class QuestionMode { Note, Radif, Other }
