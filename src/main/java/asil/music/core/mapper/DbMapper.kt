/*
 * Converts database rows into core model entities. Numeric flags become booleans that are true
 * only for 1L. Stored enum names are parsed, and JSON text columns are decoded into lists. Bad
 * stored values fall back instead of throwing: an unknown enum name becomes NONE, and malformed
 * JSON becomes an empty list. All mappers share one lenient Json instance.
 */
package asil.music.core.mapper

import asil.music.core.model.AnswerModel
import asil.music.core.model.AuthorName
import asil.music.core.model.CategoryEntity
import asil.music.core.model.DetailType
import asil.music.core.model.MusicEntity
import asil.music.core.model.MusicType
import asil.music.core.model.ProductDetails
import asil.music.core.model.ProductEntity
import asil.music.core.model.ProductType
import asil.music.core.model.QuestionEntity
import asil.music.core.model.SentenceModel
import asil.music.core.model.VersionEntity
import asil.music.db.Category
import asil.music.db.Music
import asil.music.db.Product
import asil.music.db.Question
import asil.music.db.Version_row

import kotlinx.serialization.json.Json

/**
 * Unknown keys in stored JSON are skipped, so extra fields in a row's JSON do not make decoding
 * fail.
 */
private val json = Json { ignoreUnknownKeys = true }

/**
 * priority is stored as a Long and narrowed with toInt, which keeps only the low 32 bits; isMain
 * is true only for 1L, so 0L or 2L map to false.
 */
fun Category.toEntity() = CategoryEntity(
    id = id,
    titleEn = titleEn,
    titleFa = titleFa,
    descriptionEn = descriptionEn,
    descriptionFa = descriptionFa,
    priority = priority.toInt(),
    isMain = isMain == 1L
)

/**
 * valueOf needs the exact, case-sensitive constant name, so any other text falls back to NONE. If
 * sentencesJson fails to parse, the result is an empty list; a bad value never stops the row from
 * loading.
 */
fun Music.toEntity(): MusicEntity = MusicEntity(
    id = this.id,
    parentId = parentId,
    priority = priority.toInt(),
    titleEn = titleEn,
    titleFa = titleFa,
    descriptionFa = descriptionFa,
    descriptionEn = descriptionEn,
    thumbnailLink = thumbnailLink,
    audioFileLink = audioFileLink,
    videoFileLink = videoFileLink,
    noteFileLink = noteFileLink,
    isVideo = isVideo == 1L,
    author = runCatching { AuthorName.valueOf(author) }.getOrDefault(AuthorName.NONE),
    musicType = runCatching { MusicType.valueOf(musicType) }.getOrDefault(MusicType.NONE),
    sentences = runCatching { json.decodeFromString<List<SentenceModel>>(sentencesJson) }.getOrDefault(emptyList())
)

/**
 * Each of the three flags is true only for 1L. Malformed answersJson yields no answers, while
 * correct is copied unchecked.
 */
fun Question.toEntity() = QuestionEntity(
    id = id,
    textFa = textFa,
    textEn = textEn,
    fileUrl = fileUrl,
    detailType = runCatching { DetailType.valueOf(detailType) }.getOrDefault(DetailType.NONE),
    isNote = isNote == 1L,
    isRadif = isRadif == 1L,
    isOther = isOther == 1L,
    answers = runCatching { json.decodeFromString<List<AnswerModel>>(answersJson) }.getOrDefault(emptyList()),
    correct = correct
)

/**
 * A product type that does not match a constant maps to NONE, and unparsable detailsJson maps to
 * empty details.
 */
fun Product.toEntity() = ProductEntity(
    id = id,
    titleFa = titleFa,
    titleEn = titleEn,
    priority = priority.toInt(),
    descriptionFa = descriptionFa,
    descriptionEn = descriptionEn,
    thumbnail = thumbnail,
    productType = runCatching { ProductType.valueOf(productType) }.getOrDefault(ProductType.NONE),
    details = runCatching { json.decodeFromString<List<ProductDetails>>(detailsJson) }.getOrDefault(emptyList())
)

/**
 * version is narrowed from Long to Int; force is true only when forceUpdate equals 1L.
 */
fun Version_row.toEntity() = VersionEntity(
    id = id,
    title = title,
    link = link,
    version = version.toInt(),
    googleMarketLink = googleMarketLink,
    directLink = directLink,
    force = forceUpdate == 1L
)
