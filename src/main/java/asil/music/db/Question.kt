/*
 * Holds one row of the question table, with INTEGER flags read as Long and answers kept as JSON
 * text.
 */
package asil.music.db

data class Question (
  val id: Long,
  val textFa: String?,
  val textEn: String?,
  val fileUrl: String?,
  val detailType: String,
  val isNote: Long,
  val isRadif: Long,
  val isOther: Long,
  val answersJson: String,
  val correct: String
)
