/*
 * Wraps a Preferences DataStore as a typed key-value store in which every value is kept as a
 * string: primitives through toString and any other type as kotlinx.serialization JSON. read
 * parses the string back by its reified type and gives the default when the key is absent or
 * parsing fails. The secure methods use SecureStoreProvider whenever isSupported is true.
 * Otherwise they encrypt with CryptoProvider, Base64 the bytes and store them in the same
 * DataStore under a prefixed key. wipeAll clears the whole DataStore, plain and fallback entries
 * alike, and also the platform store.
 */
package com.evvaNor

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.evvaNor.secure.CryptoProvider
import com.evvaNor.secure.DecryptFailurePolicy
import com.evvaNor.secure.SecureStoreProvider
import com.evvaNor.secure.base64Decode
import com.evvaNor.secure.base64Encode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class DataStoreUtil(
    val dataStore: DataStore<Preferences>,
    val json: Json = Json {
        /**
         * ignoreUnknownKeys lets read decode stored JSON that carries fields the target class
         * lacks, instead of failing and returning the default.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
) {
    private companion object {
        /**
         * Marks encrypted fallback entries so that clearAllSecure can pick them out by name.
         */
        const val SECURE_PREFIX = "__secure__"
    }

    private fun securePrefKey(rawKey: String): Preferences.Key<String> =
        stringPreferencesKey("$SECURE_PREFIX$rawKey")

    // 通用写入
    suspend inline fun <reified T> write(key: String, value: T) {
        // Values are dispatched by runtime type: write("n", 5) stores "5", while a serializable
        // class is stored as its JSON text.
        val str: String = when (value) {
            is String  -> value
            is Int     -> value.toString()
            is Long    -> value.toString()
            is Boolean -> value.toString()
            is Float   -> value.toString()
            is Double  -> value.toString()
            else       -> json.encodeToString(serializer<T>(), value)
        }
        // Every value shares the String key type, so read decides the real type only when parsing.
        dataStore.edit { prefs -> prefs[stringPreferencesKey(key)] = str }
    }

    /**
     * 以字符串形式响应式订阅某个 key 的值，相同值不会重复发射。
     */
    fun observeStringPreference(key: String): Flow<String?> {
        val prefKey = stringPreferencesKey(key)
        // Emits the raw stored string, or null when the key is absent, without any type
        // conversion.
        return dataStore.data
            .map { prefs -> prefs[prefKey] }
            .distinctUntilChanged()
    }

    // 通用读取
    suspend inline fun <reified T> read(key: String, default: T? = null): T? {
        val k: Preferences.Key<String> = stringPreferencesKey(key)
        // first() takes one snapshot of the data rather than subscribing.
        val s: String? = dataStore.data
            .map { prefs -> prefs[k] }
            .first()

        if (s == null) return default
        return runCatching {
            // The branch is chosen by the caller's T. For example, read<Int> on "abc" throws
            // NumberFormatException, which falls through to the default.
            when (T::class) {
                String::class  -> s as T
                Int::class     -> s.toInt() as T
                Long::class    -> s.toLong() as T
                // This never fails: any text other than "true" in any case, such as "yes", yields
                // false rather than the default.
                Boolean::class -> s.equals("true", ignoreCase = true) as T
                Float::class   -> s.toFloat() as T
                Double::class  -> s.toDouble() as T
                else           ->  json.decodeFromString(serializer<T>(), s)
            }
        }.getOrElse {
            default
        }
    }


    // ----------- 安全存储（平台优先，回退到本地加密+DataStore）-----------

    // 写入安全存储：平台安全存储若支持优先使用；否则仅走本地加密到 DataStore。
    suspend fun writeSecure(key: String, value: String): Boolean {
        // While the platform store is supported, the DataStore fallback is neither written nor
        // read by any of the secure methods.
        if (SecureStoreProvider.isSupported()) {
            return SecureStoreProvider.write(key, value)
        }
        // Encryption or edit failures are reported as false instead of being thrown.
        return runCatching {
            val box = CryptoProvider.get().encrypt(value.encodeToByteArray())
            val b64 = base64Encode(box)
            val prefKey = securePrefKey(key)
            dataStore.edit { prefs ->
                prefs[prefKey] = b64
            }
            true
        }.getOrElse { false }
    }

    /**
     * readSecure: 读取安全存储
     * policy: 解密失败后的处理策略
     */
    suspend fun readSecure(
        key: String,
        default: String? = null,
        policy: DecryptFailurePolicy = DecryptFailurePolicy.CLEAR_AND_RETURN_DEFAULT
    ): String? {
        if (SecureStoreProvider.isSupported()) {
            return runCatching {
                // A null from the platform means the key is missing and maps to the default, which
                // is not a failure.
                SecureStoreProvider.read(key) ?: default
            }.getOrElse { e ->
                when (policy) {
                    DecryptFailurePolicy.RETURN_DEFAULT -> default
                    DecryptFailurePolicy.CLEAR_AND_RETURN_DEFAULT -> {
                        // Dropping the unreadable entry makes later reads return the default
                        // without failing again.
                        SecureStoreProvider.remove(key)
                        default
                    }
                    DecryptFailurePolicy.THROW -> throw e
                }
            }
        } else {
            val k = securePrefKey(key)
            val cached = dataStore.data.map { it[k] }.first()
            if (cached == null) return default
            return runCatching {
                val box = base64Decode(cached)
                CryptoProvider.get().decrypt(box).decodeToString()
            }.getOrElse { e ->
                // 解密失败：按策略处理
                when (policy) {
                    DecryptFailurePolicy.THROW -> throw e
                    DecryptFailurePolicy.CLEAR_AND_RETURN_DEFAULT -> {
                        // Only this key's ciphertext is removed; other entries stay.
                        dataStore.edit { it.remove(k) }
                        default
                    }
                    DecryptFailurePolicy.RETURN_DEFAULT -> default
                }
            }
        }
    }

    // 推荐简化调用：默认策略清理并返回 default
    suspend fun readSecureOrRecover(key: String, default: String? = null): String? {
        return readSecure(key, default, DecryptFailurePolicy.CLEAR_AND_RETURN_DEFAULT)
    }

    /**
     * 删除单个安全项：
     * - 若平台支持安全存储，删除平台的那一项
     * - 若不支持，仅删除 DataStore 中的加密项
     */
    suspend fun removeSecure(key: String): Boolean {
        if (SecureStoreProvider.isSupported()) {
            return SecureStoreProvider.remove(key)
        }
        return runCatching {
            val prefKey = securePrefKey(key)
            dataStore.edit { prefs ->
                prefs.remove(prefKey)
            }
            true
        }.getOrElse { false }
    }

    /**
     * 清空所有安全存储项：
     * - 平台支持：清空平台安全存储；不触碰回退层。
     * - 平台不支持：仅删除回退层（__secure__ 前缀）。
     */
    suspend fun clearAllSecure(): Boolean {
        if (SecureStoreProvider.isSupported()) {
            return SecureStoreProvider.clearAll()
        }
        return runCatching {
            dataStore.edit { prefs ->
                val snapshot = prefs.asMap().keys.map { it.name }
                snapshot
                    .filter { it.startsWith(SECURE_PREFIX) }
                    .forEach { name ->
                        prefs.remove(stringPreferencesKey(name))
                    }
            }
            true
        }.getOrElse { false }
    }

    /**
     * 全量重置：
     * - DataStore：全部清空
     * - 平台安全存储：清空
     */
    suspend fun wipeAll(): Boolean {
        // Both stores are attempted even if the first clear fails. The result is true only when
        // both succeed, and without platform support it reduces to the DataStore result.
        val ds = runCatching {
            dataStore.edit { it.clear() }
            true
        }.getOrDefault(false)
        val ss = if (SecureStoreProvider.isSupported()) {
            runCatching { SecureStoreProvider.clearAll() }.getOrDefault(false)
        } else true
        return ds && ss

    }

}
