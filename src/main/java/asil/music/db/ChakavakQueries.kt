/*
 * Wraps a SqlDriver with typed reads and writes for six SQLite tables: category, music, question,
 * product, news and version_row. Each read returns a lazy Query. Its cursor lambda turns a row
 * into either a type the caller supplies or the matching row class. Each write runs one statement
 * and then calls notifyQueries with the table it touched, which wakes the listeners that Query
 * objects on that table registered with the driver. Reads without arguments use the Query factory
 * with an array of table names. Reads with arguments use private inner Query subclasses that bind
 * their values each time they execute.
 */
package asil.music.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl gives callers transaction blocks and provides notifyQueries, which
 * every write here calls after its statement; driver is the inherited connection that all
 * statements share.
 */
public class ChakavakQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index in SELECT order, so cursor positions 0 to 6 must stay aligned with
   * the column list. Every getter uses !!, so a NULL in any of these columns throws
   * NullPointerException while mapping. Rows come back by ascending priority: priorities 3, 1, 2
   * are returned as 1, 2, 3, with no set order among ties.
   */
  public fun <T : Any> selectAllCategories(mapper: (
    id: Long,
    titleEn: String,
    titleFa: String,
    descriptionEn: String,
    descriptionFa: String,
    priority: Long,
    isMain: Long,
  ) -> T): Query<T> = Query(-250743509, arrayOf("category"), driver, "Chakavak.sq", "selectAllCategories", "SELECT category.id, category.titleEn, category.titleFa, category.descriptionEn, category.descriptionFa, category.priority, category.isMain FROM category ORDER BY priority ASC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Passes the mapped values straight into the Category constructor in the same positional order
   * as the SELECT.
   */
  public fun selectAllCategories(): Query<Category> = selectAllCategories { id, titleEn, titleFa, descriptionEn, descriptionFa, priority, isMain ->
    Category(
      id,
      titleEn,
      titleFa,
      descriptionEn,
      descriptionFa,
      priority,
      isMain
    )
  }

  /**
   * COUNT(*) always yields exactly one non-null row, so the !! cannot fail, and an empty table
   * gives 0. The query is keyed to category, so observers count again after insertCategory or
   * deleteAllCategories.
   */
  public fun countCategories(): Query<Long> = Query(701008821, arrayOf("category"), driver, "Chakavak.sq", "countCategories", "SELECT COUNT(*) FROM category") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same single-row count for music, re-run when insertMusic or deleteAllMusic emits music.
   */
  public fun countMusic(): Query<Long> = Query(826592492, arrayOf("music"), driver, "Chakavak.sq", "countMusic", "SELECT COUNT(*) FROM music") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A row matches only when parentId, author and musicType all equal the arguments. Columns 5 to
   * 10 may be NULL and reach the mapper as null. Every other column uses !! and throws if it holds
   * NULL.
   */
  public fun <T : Any> selectMusicByParentAuthorType(
    parentId: Long,
    author: String,
    musicType: String,
    mapper: (
      id: Long,
      parentId: Long,
      priority: Long,
      titleEn: String,
      titleFa: String,
      descriptionFa: String?,
      descriptionEn: String?,
      thumbnailLink: String?,
      audioFileLink: String?,
      videoFileLink: String?,
      noteFileLink: String?,
      isVideo: Long,
      author: String,
      musicType: String,
      sentencesJson: String,
    ) -> T,
  ): Query<T> = SelectMusicByParentAuthorTypeQuery(parentId, author, musicType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14)!!
    )
  }

  /**
   * The lambda names parentId_, author_ and musicType_ avoid shadowing this function's own
   * arguments, so Music is built from the stored row values rather than from the filter arguments.
   */
  public fun selectMusicByParentAuthorType(
    parentId: Long,
    author: String,
    musicType: String,
  ): Query<Music> = selectMusicByParentAuthorType(parentId, author, musicType) { id, parentId_, priority, titleEn, titleFa, descriptionFa, descriptionEn, thumbnailLink, audioFileLink, videoFileLink, noteFileLink, isVideo, author_, musicType_, sentencesJson ->
    Music(
      id,
      parentId_,
      priority,
      titleEn,
      titleFa,
      descriptionFa,
      descriptionEn,
      thumbnailLink,
      audioFileLink,
      videoFileLink,
      noteFileLink,
      isVideo,
      author_,
      musicType_,
      sentencesJson
    )
  }

  /**
   * One-row count of question, refreshed by insertQuestion and deleteAllQuestions.
   */
  public fun countQuestions(): Query<Long> = Query(-1247255404, arrayOf("question"), driver,
      "Chakavak.sq", "countQuestions", "SELECT COUNT(*) FROM question") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Selects only rows whose isNote is exactly 1, so 0, NULL or any other value leaves the row out.
   * The three flags are separate columns, so a question with both isNote and isRadif set to 1 is
   * returned here and by selectQuestionsRadif. textFa, textEn and fileUrl may be NULL; the other
   * columns use !!.
   */
  public fun <T : Any> selectQuestionsNote(mapper: (
    id: Long,
    textFa: String?,
    textEn: String?,
    fileUrl: String?,
    detailType: String,
    isNote: Long,
    isRadif: Long,
    isOther: Long,
    answersJson: String,
    correct: String,
  ) -> T): Query<T> = Query(-2122242707, arrayOf("question"), driver, "Chakavak.sq",
      "selectQuestionsNote", "SELECT question.id, question.textFa, question.textEn, question.fileUrl, question.detailType, question.isNote, question.isRadif, question.isOther, question.answersJson, question.correct FROM question WHERE isNote = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Builds a Question from the ten values in the same order as the SELECT columns.
   */
  public fun selectQuestionsNote(): Query<Question> = selectQuestionsNote { id, textFa, textEn,
      fileUrl, detailType, isNote, isRadif, isOther, answersJson, correct ->
    Question(
      id,
      textFa,
      textEn,
      fileUrl,
      detailType,
      isNote,
      isRadif,
      isOther,
      answersJson,
      correct
    )
  }

  /**
   * Same column set and mapping as selectQuestionsNote, filtered on isRadif = 1 instead.
   */
  public fun <T : Any> selectQuestionsRadif(mapper: (
    id: Long,
    textFa: String?,
    textEn: String?,
    fileUrl: String?,
    detailType: String,
    isNote: Long,
    isRadif: Long,
    isOther: Long,
    answersJson: String,
    correct: String,
  ) -> T): Query<T> = Query(-1361752617, arrayOf("question"), driver, "Chakavak.sq",
      "selectQuestionsRadif", "SELECT question.id, question.textFa, question.textEn, question.fileUrl, question.detailType, question.isNote, question.isRadif, question.isOther, question.answersJson, question.correct FROM question WHERE isRadif = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Question-building form of the isRadif filter.
   */
  public fun selectQuestionsRadif(): Query<Question> = selectQuestionsRadif { id, textFa, textEn,
      fileUrl, detailType, isNote, isRadif, isOther, answersJson, correct ->
    Question(
      id,
      textFa,
      textEn,
      fileUrl,
      detailType,
      isNote,
      isRadif,
      isOther,
      answersJson,
      correct
    )
  }

  /**
   * Same column set and mapping as selectQuestionsNote, filtered on isOther = 1 instead.
   */
  public fun <T : Any> selectQuestionsOther(mapper: (
    id: Long,
    textFa: String?,
    textEn: String?,
    fileUrl: String?,
    detailType: String,
    isNote: Long,
    isRadif: Long,
    isOther: Long,
    answersJson: String,
    correct: String,
  ) -> T): Query<T> = Query(-1363953419, arrayOf("question"), driver, "Chakavak.sq",
      "selectQuestionsOther", "SELECT question.id, question.textFa, question.textEn, question.fileUrl, question.detailType, question.isNote, question.isRadif, question.isOther, question.answersJson, question.correct FROM question WHERE isOther = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Question-building form of the isOther filter.
   */
  public fun selectQuestionsOther(): Query<Question> = selectQuestionsOther { id, textFa, textEn,
      fileUrl, detailType, isNote, isRadif, isOther, answersJson, correct ->
    Question(
      id,
      textFa,
      textEn,
      fileUrl,
      detailType,
      isNote,
      isRadif,
      isOther,
      answersJson,
      correct
    )
  }

  /**
   * Delegates to SelectProductsByTypeQuery, which binds productType when it executes. The mapper
   * slot productType_ receives the stored column and is named with an underscore so it does not
   * clash with the argument. titleEn, both descriptions and thumbnail may be NULL.
   */
  public fun <T : Any> selectProductsByType(productType: String, mapper: (
    id: Long,
    titleFa: String,
    titleEn: String?,
    priority: Long,
    descriptionFa: String?,
    descriptionEn: String?,
    thumbnail: String?,
    productType_: String,
    detailsJson: String,
  ) -> T): Query<T> = SelectProductsByTypeQuery(productType) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!
    )
  }

  /**
   * Wraps each matching row in Product, keeping the positional order of the mapper arguments.
   */
  public fun selectProductsByType(productType: String): Query<Product> =
      selectProductsByType(productType) { id, titleFa, titleEn, priority, descriptionFa,
      descriptionEn, thumbnail, productType_, detailsJson ->
    Product(
      id,
      titleFa,
      titleEn,
      priority,
      descriptionFa,
      descriptionEn,
      thumbnail,
      productType_,
      detailsJson
    )
  }

  /**
   * Sorts newest id first, so ids 5, 9, 7 come back as 9, 7, 5. Every column except id is
   * nullable, so only id uses !!. date is a plain string and plays no part in the ordering.
   */
  public fun <T : Any> selectAllNews(mapper: (
    id: Long,
    title: String?,
    description: String?,
    link: String?,
    date: String?,
    seen: Long?,
  ) -> T): Query<T> = Query(1848799522, arrayOf("news"), driver, "Chakavak.sq", "selectAllNews",
      "SELECT news.id, news.title, news.description, news.link, news.date, news.seen FROM news ORDER BY id DESC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)
    )
  }

  /**
   * Builds News directly from the six nullable-aware values.
   */
  public fun selectAllNews(): Query<News> = selectAllNews { id, title, description, link, date,
      seen ->
    News(
      id,
      title,
      description,
      link,
      date,
      seen
    )
  }

  /**
   * Delegates to SelectVersionByTitleQuery, so at most one row is produced, and executeAsOneOrNull
   * gives null when no row has that title.
   */
  public fun <T : Any> selectVersionByTitle(title: String, mapper: (
    id: Long,
    title: String,
    link: String?,
    version: Long,
    googleMarketLink: String?,
    directLink: String?,
    forceUpdate: Long,
  ) -> T): Query<T> = SelectVersionByTitleQuery(title) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  /**
   * title_ avoids shadowing the title argument; the value placed in Version_row is the one read
   * from the row.
   */
  public fun selectVersionByTitle(title: String): Query<Version_row> = selectVersionByTitle(title) {
      id, title_, link, version, googleMarketLink, directLink, forceUpdate ->
    Version_row(
      id,
      title_,
      link,
      version,
      googleMarketLink,
      directLink,
      forceUpdate
    )
  }

  /**
   * Clears every category row, then notifies the listeners on category so that active category
   * queries run again and see an empty result.
   */
  public fun deleteAllCategories() {
    driver.execute(-1616545572, """DELETE FROM category""", 0)
    // Notifying after the statement means listeners that run their query again see the deleted
    // state; inside a transaction, TransacterImpl holds the notification until the transaction
    // finishes.
    notifyQueries(-1616545572) { emit ->
      emit("category")
    }
  }

  /**
   * With INSERT OR REPLACE, a new row that collides with an existing one on a unique or primary
   * key replaces it instead of raising an error. Re-inserting content whose key already exists
   * therefore overwrites it.
   */
  public fun insertCategory(
    id: Long?,
    titleEn: String,
    titleFa: String,
    descriptionEn: String,
    descriptionFa: String,
    priority: Long,
    isMain: Long,
  ) {
    // The seven placeholders must match the count argument 7. Bind indices are zero-based and
    // follow the order of the column list.
    driver.execute(117419629, """
        |INSERT OR REPLACE INTO category(id, titleEn, titleFa, descriptionEn, descriptionFa, priority, isMain)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // bindLong accepts a nullable Long, so a null id is bound as SQL NULL.
          bindLong(0, id)
          bindString(1, titleEn)
          bindString(2, titleFa)
          bindString(3, descriptionEn)
          bindString(4, descriptionFa)
          bindLong(5, priority)
          bindLong(6, isMain)
        }
    notifyQueries(117419629) { emit ->
      emit("category")
    }
  }

  /**
   * Clears every music row and notifies the music listeners, including any
   * SelectMusicByParentAuthorTypeQuery.
   */
  public fun deleteAllMusic() {
    driver.execute(-1527512219, """DELETE FROM music""", 0)
    notifyQueries(-1527512219) { emit ->
      emit("music")
    }
  }

  /**
   * Binds fifteen columns in declaration order. The two descriptions and the four link columns
   * accept null, and the rest are non-null Kotlin types.
   */
  public fun insertMusic(
    id: Long?,
    parentId: Long,
    priority: Long,
    titleEn: String,
    titleFa: String,
    descriptionFa: String?,
    descriptionEn: String?,
    thumbnailLink: String?,
    audioFileLink: String?,
    videoFileLink: String?,
    noteFileLink: String?,
    isVideo: Long,
    author: String,
    musicType: String,
    sentencesJson: String,
  ) {
    // The count 15 must equal the number of ? markers. Changing the column list means updating the
    // SQL, this count and every bind index together.
    driver.execute(-2021520618, """
        |INSERT OR REPLACE INTO music(id, parentId, priority, titleEn, titleFa, descriptionFa, descriptionEn,
        |    thumbnailLink, audioFileLink, videoFileLink, noteFileLink, isVideo, author, musicType, sentencesJson)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindLong(0, id)
          bindLong(1, parentId)
          bindLong(2, priority)
          bindString(3, titleEn)
          bindString(4, titleFa)
          // Nullable strings from here through index 10 are bound as SQL NULL when absent, which
          // the select mapper then returns as null.
          bindString(5, descriptionFa)
          bindString(6, descriptionEn)
          bindString(7, thumbnailLink)
          bindString(8, audioFileLink)
          bindString(9, videoFileLink)
          bindString(10, noteFileLink)
          // isVideo is stored as a Long, and the queries here never filter on it.
          bindLong(11, isVideo)
          bindString(12, author)
          bindString(13, musicType)
          bindString(14, sentencesJson)
        }
    notifyQueries(-2021520618) { emit ->
      emit("music")
    }
  }

  /**
   * Clears all questions, so selectQuestionsNote, selectQuestionsRadif, selectQuestionsOther and
   * countQuestions all refresh to empty or zero.
   */
  public fun deleteAllQuestions() {
    driver.execute(-1183467891, """DELETE FROM question""", 0)
    notifyQueries(-1183467891) { emit ->
      emit("question")
    }
  }

  /**
   * isNote, isRadif and isOther are independent Long flags. The select methods match only the
   * value 1, so a question appears in a list only when its flag is stored as 1.
   */
  public fun insertQuestion(
    id: Long?,
    textFa: String?,
    textEn: String?,
    fileUrl: String?,
    detailType: String,
    isNote: Long,
    isRadif: Long,
    isOther: Long,
    answersJson: String,
    correct: String,
  ) {
    // Ten placeholders, bound at indices 0 to 9 in the order of the column list.
    driver.execute(-1098961579, """
        |INSERT OR REPLACE INTO question(id, textFa, textEn, fileUrl, detailType, isNote, isRadif, isOther, answersJson, correct)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindLong(0, id)
          bindString(1, textFa)
          bindString(2, textEn)
          bindString(3, fileUrl)
          bindString(4, detailType)
          bindLong(5, isNote)
          bindLong(6, isRadif)
          bindLong(7, isOther)
          bindString(8, answersJson)
          bindString(9, correct)
        }
    notifyQueries(-1098961579) { emit ->
      emit("question")
    }
  }

  /**
   * Clears all products and wakes any SelectProductsByTypeQuery listening on product.
   */
  public fun deleteAllProducts() {
    driver.execute(1509405732, """DELETE FROM product""", 0)
    notifyQueries(1509405732) { emit ->
      emit("product")
    }
  }

  /**
   * productType is the value that selectProductsByType matches by equality. titleFa and
   * detailsJson are required, while titleEn, both descriptions and thumbnail may be null.
   */
  public fun insertProduct(
    id: Long?,
    titleFa: String,
    titleEn: String?,
    priority: Long,
    descriptionFa: String?,
    descriptionEn: String?,
    thumbnail: String?,
    productType: String,
    detailsJson: String,
  ) {
    driver.execute(1216704928, """
        |INSERT OR REPLACE INTO product(id, titleFa, titleEn, priority, descriptionFa, descriptionEn, thumbnail, productType, detailsJson)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindLong(0, id)
          bindString(1, titleFa)
          bindString(2, titleEn)
          bindLong(3, priority)
          bindString(4, descriptionFa)
          bindString(5, descriptionEn)
          bindString(6, thumbnail)
          bindString(7, productType)
          bindString(8, detailsJson)
        }
    notifyQueries(1216704928) { emit ->
      emit("product")
    }
  }

  /**
   * Clears the news table and notifies news listeners, such as an observed selectAllNews.
   */
  public fun deleteAllNews() {
    driver.execute(920571283, """DELETE FROM news""", 0)
    notifyQueries(920571283) { emit ->
      emit("news")
    }
  }

  /**
   * Every column except id accepts null. seen goes through bindLong, which writes NULL for a null
   * Long.
   */
  public fun insertNews(
    id: Long?,
    title: String?,
    description: String?,
    link: String?,
    date: String?,
    seen: Long?,
  ) {
    driver.execute(-1450669118, """
        |INSERT OR REPLACE INTO news(id, title, description, link, date, seen)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindLong(0, id)
          bindString(1, title)
          bindString(2, description)
          bindString(3, link)
          bindString(4, date)
          bindLong(5, seen)
        }
    notifyQueries(-1450669118) { emit ->
      emit("news")
    }
  }

  /**
   * Removes only rows whose title equals the argument and leaves other version rows in place.
   * Listeners on version_row are notified even when no row matched.
   */
  public fun deleteVersionByTitle(title: String) {
    driver.execute(1035252202, """DELETE FROM version_row WHERE title = ?""", 1) {
          bindString(0, title)
        }
    notifyQueries(1035252202) { emit ->
      emit("version_row")
    }
  }

  /**
   * Nothing here stops two rows from sharing a title, so calling deleteVersionByTitle first keeps
   * selectVersionByTitle from choosing among several rows.
   */
  public fun insertVersionRow(
    id: Long?,
    title: String,
    link: String?,
    version: Long,
    googleMarketLink: String?,
    directLink: String?,
    forceUpdate: Long,
  ) {
    // Seven placeholders, with version and forceUpdate bound as Longs and link, googleMarketLink
    // and directLink nullable.
    driver.execute(-795924591, """
        |INSERT OR REPLACE INTO version_row(id, title, link, version, googleMarketLink, directLink, forceUpdate)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(0, id)
          bindString(1, title)
          bindString(2, link)
          bindLong(3, version)
          bindString(4, googleMarketLink)
          bindString(5, directLink)
          bindLong(6, forceUpdate)
        }
    notifyQueries(-795924591) { emit ->
      emit("version_row")
    }
  }

  /**
   * Stores the three filter values and binds them again on every execute, so a run triggered by a
   * change to music uses the same filters.
   */
  private inner class SelectMusicByParentAuthorTypeQuery<out T : Any>(
    public val parentId: Long,
    public val author: String,
    public val musicType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The driver keeps listeners per table name. This string must match what insertMusic and
     * deleteAllMusic emit, or their changes would not reach this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("music", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("music", listener = listener)
    }

    /**
     * Binds three placeholders in WHERE order and orders the results by ascending priority.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(687006265, """
    |SELECT music.id, music.parentId, music.priority, music.titleEn, music.titleFa, music.descriptionFa, music.descriptionEn, music.thumbnailLink, music.audioFileLink, music.videoFileLink, music.noteFileLink, music.isVideo, music.author, music.musicType, music.sentencesJson FROM music
    |WHERE parentId = ? AND author = ? AND musicType = ?
    |ORDER BY priority ASC
    """.trimMargin(), mapper, 3) {
      bindLong(0, parentId)
      bindString(1, author)
      bindString(2, musicType)
    }

    /**
     * Gives the query a readable file-and-label name when it is printed.
     */
    override fun toString(): String = "Chakavak.sq:selectMusicByParentAuthorType"
  }

  /**
   * Stores productType for binding and listens on the product table, which insertProduct and
   * deleteAllProducts emit.
   */
  private inner class SelectProductsByTypeQuery<out T : Any>(
    public val productType: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("product", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("product", listener = listener)
    }

    /**
     * Binds the single placeholder to productType and returns rows by ascending priority.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-837889561, """SELECT product.id, product.titleFa, product.titleEn, product.priority, product.descriptionFa, product.descriptionEn, product.thumbnail, product.productType, product.detailsJson FROM product WHERE productType = ? ORDER BY priority ASC""",
        mapper, 1) {
      bindString(0, productType)
    }

    override fun toString(): String = "Chakavak.sq:selectProductsByType"
  }

  /**
   * Stores title for binding and listens on version_row, which insertVersionRow and
   * deleteVersionByTitle emit.
   */
  private inner class SelectVersionByTitleQuery<out T : Any>(
    public val title: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("version_row", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("version_row", listener = listener)
    }

    /**
     * LIMIT 1 caps the result at one row. With no ORDER BY, SQLite decides which row comes back
     * when several share the title.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(425443195, """SELECT version_row.id, version_row.title, version_row.link, version_row.version, version_row.googleMarketLink, version_row.directLink, version_row.forceUpdate FROM version_row WHERE title = ? LIMIT 1""",
        mapper, 1) {
      bindString(0, title)
    }

    override fun toString(): String = "Chakavak.sq:selectVersionByTitle"
  }
}
