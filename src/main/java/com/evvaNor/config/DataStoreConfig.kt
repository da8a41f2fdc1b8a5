package com.evvaNor.config

/**
 * DataStore 文件名常量
 * 
 * 作用：定义 DataStore 存储的文件名称常量
 * 使用场景：在各个平台的 dataStorePreferences() expect/actual 实现中引用
 */

const val DATA_STORE_FILE_NAME = "setting.preferences_pb"
