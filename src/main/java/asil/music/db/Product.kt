/*
 * Immutable product record; besides id, only titleFa, priority, productType and detailsJson are
 * required, and the other fields may be null.
 */
package asil.music.db

public data class Product(
  public val id: Long,
  public val titleFa: String,
  public val titleEn: String?,
  public val priority: Long,
  public val descriptionFa: String?,
  public val descriptionEn: String?,
  public val thumbnail: String?,
  public val productType: String,
  public val detailsJson: String,
)
