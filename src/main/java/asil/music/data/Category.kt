package asil.music.data

/**
 * Category with English and Persian names.
 */
data class Category(
    val id: String,
    val nameEn: String,
    val nameFa: String
)
