package asil.music.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import asil.music.db.composeApp.newInstance
import asil.music.db.composeApp.schema

/**
 * Database entry point built over a SqlDriver; queries come from chakavakQueries and
 * transactions from Transacter.
 */
public interface ChakavakDatabase : Transacter {
  public val chakavakQueries: ChakavakQueries

  public companion object {
    /**
     * Schema used to create or migrate the database; its operations complete synchronously,
     * returning QueryResult.Value.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = ChakavakDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): ChakavakDatabase =
        ChakavakDatabase::class.newInstance(driver)
  }
}
