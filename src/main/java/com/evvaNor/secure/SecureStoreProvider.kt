package com.evvaNor.secure

/**
 * 安全存储能力
 * 当前平台不支持安全存储
 */
object SecureStoreProvider {

    /**
     * 是否支持安全存储
     * @return 始终返回 false
     */
    fun isSupported(): Boolean {
        // Every operation reports failure or null, so callers must check isSupported and use
        // another storage path.
        return false // 暂不支持
    }
    
    // 以下接口全部返回失败/空值
    fun read(key: String): String? = null
    fun write(key: String, value: String): Boolean = false
    fun remove(key: String): Boolean = false
    fun clearAll(): Boolean = false
}
