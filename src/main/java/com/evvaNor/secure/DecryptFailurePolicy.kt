package com.evvaNor.secure

/**
 * 解密失败策略
 * 定义解密失败时的处理方式
 */
enum class DecryptFailurePolicy {
    /**
     * Each value names what happens when decrypting a stored value fails.
     */
    RETURN_DEFAULT,              // 返回默认值
    CLEAR_AND_RETURN_DEFAULT,    // 清除 key 并返回默认值
    THROW                        // 抛出异常
}
