/*
 * Immutable category record with En and Fa titles and descriptions, plus Long priority and isMain
 * values.
 */
package asil.music.db

public data class Category(
  public val id: Long,
  public val titleEn: String,
  public val titleFa: String,
  public val descriptionEn: String,
  public val descriptionFa: String,
  public val priority: Long,
  public val isMain: Long,
)
