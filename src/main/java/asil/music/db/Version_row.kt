/*
 * Holds one version_row table row, with the forceUpdate INTEGER column read as Long.
 */
package asil.music.db

data class Version_row (
  val id: Long,
  val title: String,
  val link: String?,
  val version: Long,
  val googleMarketLink: String?,
  val directLink: String?,
  val forceUpdate: Long
)
