/*
 * Keeps a local database in sync with the remote API and serves reads from it. Each refresh method
 * fetches a full list from the API, clears the matching table and inserts every item. Booleans are
 * stored as 1L/0L, enums by their names and nested lists as JSON text. The local read and count
 * methods then query those tables. The user, payment, subscription and version calls pass straight
 * through to the API and store nothing.
 */
package asil.music.core.repository

import asil.music.core.mapper.toEntity
import asil.music.core.model.AppLogRequest
import asil.music.core.model.AuthorName
import asil.music.core.model.CategoryEntity
import asil.music.core.model.CheckPaymentResponse
import asil.music.core.model.LinkModel
import asil.music.core.model.MobileVerifyRequest
import asil.music.core.model.MusicEntity
import asil.music.core.model.MusicType
import asil.music.core.model.OTPVerifyRequest
import asil.music.core.model.PaymentRequestBody
import asil.music.core.model.ProductEntity
import asil.music.core.model.ProductType
import asil.music.core.model.QuestionEntity
import asil.music.core.model.SubscriptionResponse
import asil.music.core.model.UserResponse
import asil.music.core.model.VersionEntity
import asil.music.core.network.ApiService
import asil.music.db.ChakavakDatabase

import com.taltetec.AppLogger

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MainRepository(
    private val db: ChakavakDatabase,
    private val api: ApiService,
) {
    /**
     * Generated query handle shared by every database read and write in this class.
     */
    private val queries = db.chakavakQueries

    /**
     * Used here only to encode sentences, answers and details into text columns; the
     * ignoreUnknownKeys setting affects only decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // region Category
    suspend fun refreshCategories(): List<CategoryEntity> {
        // The fetch runs before the delete, so if the network call throws, the previously stored
        // categories remain.
        val categories = api.getAllCategories()
        queries.deleteAllCategories()
        // Priority is widened to Long and isMain is stored as 1L or 0L; for example, isMain=true
        // with priority 3 is written as isMain=1L, priority=3L.
        categories.forEach { category ->
            queries.insertCategory(
                id = category.id,
                titleEn = category.titleEn,
                titleFa = category.titleFa,
                descriptionEn = category.descriptionEn,
                descriptionFa = category.descriptionFa,
                priority = category.priority.toLong(),
                isMain = if (category.isMain) 1L else 0L
            )
        }
        // Logs the remote count next to the stored count so any gap between what was fetched and
        // what was stored shows up in the log.
        AppLogger.i(
            LOG_TAG,
            "SYNC_DB category refresh done remoteCount=${categories.size} dbCount=${queries.countCategories().executeAsOne()}"
        )
        // Categories are returned by rereading the table, not as the API list, so the caller sees
        // exactly what was stored.
        return queries.selectAllCategories().executeAsList().map { it.toEntity() }
    }

    /**
     * Reads only the stored rows and makes no network call; it returns an empty list until a
     * refresh has run.
     */
    fun localCategories(): List<CategoryEntity> =
        queries.selectAllCategories().executeAsList().map { it.toEntity() }

    fun hasCategories(): Boolean =
        queries.countCategories().executeAsOne() > 0

    fun categoryCount(): Long = queries.countCategories().executeAsOne()
    // endregion

    // region Music
    suspend fun refreshMusic(): List<MusicEntity> {
        // As with categories, a failed fetch throws before the delete, so the stored music stays.
        val music = api.getAllMusic()
        queries.deleteAllMusic()
        music.forEach { item ->
            queries.insertMusic(
                id = item.id,
                parentId = item.parentId,
                priority = item.priority.toLong(),
                titleEn = item.titleEn,
                titleFa = item.titleFa,
                descriptionFa = item.descriptionFa,
                descriptionEn = item.descriptionEn,
                thumbnailLink = item.thumbnailLink,
                audioFileLink = item.audioFileLink,
                videoFileLink = item.videoFileLink,
                noteFileLink = item.noteFileLink,
                isVideo = if (item.isVideo) 1L else 0L,
                author = item.author.name,
                musicType = item.musicType.name,
                sentencesJson = json.encodeToString(item.sentences),
            )
        }
        AppLogger.i(
            LOG_TAG,
            "SYNC_DB music refresh done remoteCount=${music.size} dbCount=${queries.countMusic().executeAsOne()}"
        )
        // Unlike refreshCategories, this returns the API objects directly, not rows reread from
        // the database.
        return music
    }

    /**
     * Author and type are matched by enum name, the same form refreshMusic writes, so a renamed
     * enum constant would stop matching already stored rows.
     */
    fun localMusic(
        parentId: Long,
        authorName: AuthorName,
        musicType: MusicType,
    ): List<MusicEntity> =
        queries.selectMusicByParentAuthorType(parentId, authorName.name, musicType.name)
            .executeAsList()
            .map { it.toEntity() }

    fun hasMusic(): Boolean =
        queries.countMusic().executeAsOne() > 0

    fun musicCount(): Long = queries.countMusic().executeAsOne()

    /**
     * Clears every content table, including news, which no refresh method here fills.
     */
    suspend fun clearAllLocalData() {
        queries.deleteAllMusic()
        queries.deleteAllCategories()
        queries.deleteAllQuestions()
        queries.deleteAllProducts()
        queries.deleteAllNews()
        // Also removes stored version records under these titles, including "app" and "ios", which
        // have no table of their own here.
        listOf("category", "music", "question", "product", "news", "app", "ios").forEach {
            queries.deleteVersionByTitle(it)
        }
    }
    // endregion

    // region Question
    suspend fun refreshQuestions(): List<QuestionEntity> {
        // Fetched before the delete, so a failed call leaves the stored questions in place.
        val questions = api.getAllQuestion()
        queries.deleteAllQuestions()
        questions.forEach { item ->
            queries.insertQuestion(
                id = item.id,
                textFa = item.textFa,
                textEn = item.textEn,
                fileUrl = item.fileUrl,
                detailType = item.detailType.name,
                isNote = if (item.isNote) 1L else 0L,
                isRadif = if (item.isRadif) 1L else 0L,
                isOther = if (item.isOther) 1L else 0L,
                answersJson = json.encodeToString(item.answers),
                correct = item.correct,
            )
        }
        AppLogger.i(
            LOG_TAG,
            "SYNC_DB question refresh done remoteCount=${questions.size} dbCount=${queries.countQuestions().executeAsOne()}"
        )
        return questions
    }

    fun questionsByFlags(isNote: Boolean, isRadif: Boolean): List<QuestionEntity> {
        // The branches are checked in order, so isNote wins over isRadif: (true, true) selects
        // note questions and (false, false) selects other questions.
        val rows = when {
            isNote -> queries.selectQuestionsNote().executeAsList()
            isRadif -> queries.selectQuestionsRadif().executeAsList()
            else -> queries.selectQuestionsOther().executeAsList()
        }
        return rows.map { it.toEntity() }
    }

    fun hasQuestions(): Boolean = queries.countQuestions().executeAsOne() > 0

    fun questionCount(): Long = queries.countQuestions().executeAsOne()
    // endregion

    // region Product
    suspend fun refreshProducts(): List<ProductEntity> {
        // Same fetch, clear and insert order as the other refreshes, but no count is logged
        // afterward.
        val products = api.getAllProducts()
        queries.deleteAllProducts()
        products.forEach { item ->
            queries.insertProduct(
                id = item.id,
                titleFa = item.titleFa,
                titleEn = item.titleEn,
                priority = item.priority.toLong(),
                descriptionFa = item.descriptionFa,
                descriptionEn = item.descriptionEn,
                thumbnail = item.thumbnail,
                productType = item.productType.name,
                detailsJson = json.encodeToString(item.details),
            )
        }
        return products
    }

    /**
     * Filters by the enum name, the same form refreshProducts writes to productType.
     */
    fun localProducts(type: ProductType): List<ProductEntity> =
        queries.selectProductsByType(type.name).executeAsList().map { it.toEntity() }
    // endregion

    // region User / Subs / Misc
    suspend fun otpVerify(request: OTPVerifyRequest): UserResponse = api.otpVerify(request)
    /**
     * Whatever the API returns is discarded; only a thrown error reaches the caller.
     */
    suspend fun mobileVerify(request: MobileVerifyRequest) { api.mobileVerify(request) }
    suspend fun insertAppLog(request: AppLogRequest) { api.insertLog(request) }
    suspend fun checkPayment(): CheckPaymentResponse = api.checkPayment()
    suspend fun requestPayment(body: PaymentRequestBody): LinkModel = api.requestPayment(body)
    suspend fun subscriptions(): List<SubscriptionResponse> = api.getAllSubscriptions()
    /**
     * Versions are returned from the API and not stored, although clearAllLocalData deletes stored
     * version rows by title.
     */
    suspend fun versions(): List<VersionEntity> = api.getAllVersion()
    // endregion

    private companion object {
        // Tag attached to every sync log line written by this repository.
        const val LOG_TAG = "MainRepository"
    }
}
