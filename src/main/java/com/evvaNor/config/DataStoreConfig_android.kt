package com.evvaNor.config

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlin.io.resolve
import org.koin.mp.KoinPlatform

/**
 * Android 平台的 dataStorePreferences() 实现
 * 
 * 作用：创建 Android 平台的 DataStore 实例
 * 
 * 实现细节：
 * - 通过 KoinPlatform 从根作用域获取 Application 实例
 * - 通过 DataStorePreferences 单例管理 DataStore 实例
 * - 使用 Application.filesDir 构建文件路径
 * - 文件路径：{filesDir}/setting.preferences_pb
 * 
 * 使用场景：DatastoreModule 创建 DataStoreUtil 时需要此实例
 */
fun dataStorePreferences(): DataStore<Preferences> {
    // Requires Application to be registered in Koin's root scope before this runs; otherwise the
    // lookup throws. The path lambda is only evaluated when the singleton is first created.
    val application = KoinPlatform.getKoin().scopeRegistry.rootScope.get<Application>()
    return DataStorePreferences.getDataStore {
        application.filesDir.resolve(DATA_STORE_FILE_NAME).absolutePath
    }
}
