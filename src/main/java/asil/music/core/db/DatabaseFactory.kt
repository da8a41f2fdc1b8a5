package asil.music.core.db

import asil.music.db.ChakavakDatabase

/**
 * پایگاه‌دادهٔ ChakavakDatabase را با درایور پلتفرم می‌سازد.
 */
class DatabaseFactory(private val driverFactory: DriverFactory) {
    /**
     * Each call opens a new driver, so callers should keep one database instance.
     */
    fun create(): ChakavakDatabase =
        ChakavakDatabase(driverFactory.createDriver())
}
