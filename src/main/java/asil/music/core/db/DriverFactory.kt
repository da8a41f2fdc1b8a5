package asil.music.core.db

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import asil.music.db.ChakavakDatabase

/** درایور SQLite اندروید را برای فایل chakavak.db برمی‌گرداند. */
class DriverFactory {
    /**
     * The database file is named chakavak.db; renaming it leaves existing data in the old file.
     */
    fun createDriver(): SqlDriver =
        AndroidSqliteDriver(ChakavakDatabase.Schema, AndroidContextHolder.context, "chakavak.db")
}
