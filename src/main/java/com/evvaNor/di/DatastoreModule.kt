package com.evvaNor.di

import com.evvaNor.DataStoreUtil
import com.evvaNor.config.dataStorePreferences
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Datastore 依赖注入模块
 * 
 * 作用：提供 DataStoreUtil 的单例实例
 * 
 * 使用方式：
 * - 可以通过 Koin 的 inject() 或 get() 获取 DataStoreUtil 实例
 * - 不需要注解，完全基于 Koin 的 DSL 配置
 * 
 * 依赖关系：
 * - DataStoreUtil 需要 DataStorePreferences（通过 dataStorePreferences() 函数获取）
 * - dataStorePreferences() 是 expect/actual 函数，在各平台有不同实现
 */
private val DatastoreModule = module {
    // 单例：DataStoreUtil，整个应用只有一个实例
    single {
        // Koin single makes this run at most once per Koin context; dataStorePreferences() also
        // caches, so repeated contexts reuse one DataStore.
        DataStoreUtil(
            dataStore = dataStorePreferences()
        )
    }
}

/**
 * Datastore 依赖注入模块获取函数
 * 
 * 职责：
 * - 提供 Datastore 模块给 Koin 初始化使用
 * - 模块实际定义在 DatastoreModule
 * 
 * 模块说明：
 * - DatastoreModule：定义 DataStoreUtil 单例
 * - 依赖 DataStoreConfig 的 dataStorePreferences() 来获取 DataStore 实例
 * 
 * @return Module Datastore 依赖注入模块
 */
fun getDatastoreModule(): Module {
    // Returns the same module object on every call, so loading it twice registers the same
    // definitions.
    return DatastoreModule
}
