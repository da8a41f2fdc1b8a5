package com.evvaNor.config

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import okio.Path.Companion.toPath

/**
 * DataStore Preferences 单例管理类
 * 
 * 作用：管理 DataStore 实例的单例，确保整个应用只有一个实例
 * 
 * 使用场景：
 * - 在各个平台的 dataStorePreferences() 实现中使用
 * - 通过 getDataStore 方法获取或创建 DataStore 实例
 * 
 * 线程安全：
 * - 使用 synchronized 确保多线程环境下的安全性
 * - 懒加载：首次调用时才创建实例
 * 
 */
object DataStorePreferences {
    /**
     * Cached for the process lifetime; DataStore forbids two active instances on one file, so this
     * must be the only creator.
     */
    private var dataStore: DataStore<Preferences>? = null
    private val lock = Any()
    
    /**
     * 获取 DataStore 实例
     * 
     * 工作流程：
     * 1. 使用同步锁确保线程安全
     * 2. 检查单例是否存在，如果存在则直接返回
     * 3. 如果不存在，创建新的 DataStore 实例并缓存
     * 
     * @param producePath 用于获取 DataStore 文件路径的函数
     *                    不同平台需要提供不同的路径生成逻辑
     * @return DataStore<Preferences> 实例
     */
    fun getDataStore(producePath: () -> String): DataStore<Preferences> {
        // The check-and-create runs under one lock so concurrent first calls cannot build two
        // instances. Once cached, later producePath arguments are ignored.
        return synchronized(lock) {
            dataStore ?: PreferenceDataStoreFactory
                .createWithPath(produceFile = { 
                    producePath().toPath() 
                })
                .also { dataStore = it }
        }
    }
}
