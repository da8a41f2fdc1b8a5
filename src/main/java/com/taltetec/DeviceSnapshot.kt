/*
 * Immutable value holding one reading of device and app properties; only platform is required, and
 * every other field is nullable so unavailable values can stay null.
 */
package com.taltetec

data class DeviceSnapshot(
    val platform: String,
    val deviceModel: String?,
    val hardwareModel: String?,
    val systemVersion: String?,
    val deviceName: String?,
    val appVersion: String?,
    val appBuild: String?,
    val locale: String?,
    val preferredLanguages: List<String>?,
    val timeZoneId: String?,
    val batteryLevel: Float?,
    val cpuCount: Int?,
    val physicalMemoryBytes: Long?,
    val totalStorageBytes: Long?,
    val freeStorageBytes: Long?
)
