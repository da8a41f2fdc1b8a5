/*
 * Defines the database implementation, which extends TransacterImpl for transactions over the
 * supplied driver, exposes a query object on that driver, and carries a version-1 schema that
 * creates six tables. The schema's create must run on a database without these tables before any
 * query is used.
 */
package asil.music.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import asil.music.db.ChakavakDatabase
import asil.music.db.ChakavakQueries

internal class ChakavakDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), ChakavakDatabase {
  /**
   * Built on the same driver the transacter wraps, so queries and transactions go through one
   * driver.
   */
  override val chakavakQueries: ChakavakQueries = ChakavakQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Drivers use this number to choose between calling create on a fresh database and migrate on
    // an older one.
    override val version: Long
      get() = 1

    // Runs the CREATE TABLE statements in this order; none uses IF NOT EXISTS, so SQLite rejects
    // them if the tables already exist.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A null identifier keeps the statement out of the driver's statement cache, 0 means no bind
      // parameters, and trimMargin strips each line up to its leading pipe.
      driver.execute(null, """
          |CREATE TABLE category (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    titleEn TEXT NOT NULL,
          |    titleFa TEXT NOT NULL,
          |    descriptionEn TEXT NOT NULL DEFAULT '',
          |    descriptionFa TEXT NOT NULL DEFAULT '',
          |    priority INTEGER NOT NULL,
          |    isMain INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Columns with DEFAULT '[]' hold an empty JSON array when an insert omits them.
      driver.execute(null, """
          |CREATE TABLE music (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    parentId INTEGER NOT NULL,
          |    priority INTEGER NOT NULL,
          |    titleEn TEXT NOT NULL,
          |    titleFa TEXT NOT NULL,
          |    descriptionFa TEXT,
          |    descriptionEn TEXT,
          |    thumbnailLink TEXT,
          |    audioFileLink TEXT,
          |    videoFileLink TEXT,
          |    noteFileLink TEXT,
          |    isVideo INTEGER NOT NULL DEFAULT 0,
          |    author TEXT NOT NULL,
          |    musicType TEXT NOT NULL,
          |    sentencesJson TEXT NOT NULL DEFAULT '[]'
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE question (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    textFa TEXT,
          |    textEn TEXT,
          |    fileUrl TEXT,
          |    detailType TEXT NOT NULL,
          |    isNote INTEGER NOT NULL,
          |    isRadif INTEGER NOT NULL,
          |    isOther INTEGER NOT NULL,
          |    answersJson TEXT NOT NULL DEFAULT '[]',
          |    correct TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE product (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    titleFa TEXT NOT NULL,
          |    titleEn TEXT,
          |    priority INTEGER NOT NULL,
          |    descriptionFa TEXT,
          |    descriptionEn TEXT,
          |    thumbnail TEXT,
          |    productType TEXT NOT NULL,
          |    detailsJson TEXT NOT NULL DEFAULT '[]'
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE news (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    title TEXT,
          |    description TEXT,
          |    link TEXT,
          |    date TEXT,
          |    seen INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE version_row (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    title TEXT NOT NULL,
          |    link TEXT,
          |    version INTEGER NOT NULL,
          |    googleMarketLink TEXT,
          |    directLink TEXT,
          |    forceUpdate INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns QueryResult.Unit without running any SQL or invoking the AfterVersion callbacks,
    // whatever the old and new versions are.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
