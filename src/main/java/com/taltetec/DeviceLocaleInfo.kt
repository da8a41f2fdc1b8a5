/*
 * Bundles nine device checks, each a Pair of a String and a Boolean. As a data class, it gets
 * value equality and copy().
 */
package com.taltetec

data class DeviceLocaleInfo(
    val timezoneAuto: Pair<String, Boolean>,
    val dateTimeAuto: Pair<String, Boolean>,
    val timezoneTehran: Pair<String, Boolean>,
    val languagePersian: Pair<String, Boolean>,
    val keyboardPersian: Pair<String, Boolean>,
    val vpnProxy: Pair<String, Boolean>,
    val simIran: Pair<String, Boolean>,
    val regionIran: Pair<String, Boolean>,
    val appleIdIran: Pair<String, Boolean>,
)
