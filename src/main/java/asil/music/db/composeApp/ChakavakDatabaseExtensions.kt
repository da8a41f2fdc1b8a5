/*
 * Extension members on the ChakavakDatabase class reference return the generated schema object and
 * build a database implementation that runs on a given SQL driver.
 */
package asil.music.db.composeApp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import asil.music.db.ChakavakDatabase

import kotlin.reflect.KClass

public val KClass<ChakavakDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = ChakavakDatabaseImpl.Schema

public fun KClass<ChakavakDatabase>.newInstance(driver: SqlDriver): ChakavakDatabase =
    ChakavakDatabaseImpl(driver)
