/*
 * Immutable music record under a parentId, with En and Fa titles; descriptions and the four file
 * links may be null, unlike author, musicType and sentencesJson.
 */
package asil.music.db

public data class Music(
  public val id: Long,
  public val parentId: Long,
  public val priority: Long,
  public val titleEn: String,
  public val titleFa: String,
  public val descriptionFa: String?,
  public val descriptionEn: String?,
  public val thumbnailLink: String?,
  public val audioFileLink: String?,
  public val videoFileLink: String?,
  public val noteFileLink: String?,
  public val isVideo: Long,
  public val author: String,
  public val musicType: String,
  public val sentencesJson: String,
)
