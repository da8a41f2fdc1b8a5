/*
 * Immutable news record in which every field except id may be null.
 */
package asil.music.db

public data class News(
  public val id: Long,
  public val title: String?,
  public val description: String?,
  public val link: String?,
  public val date: String?,
  public val seen: Long?,
)
