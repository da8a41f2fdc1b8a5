/*
 * Four severities that AppLogger passes to appLog with each message.
 */
package com.taltetec

enum class AppLogLevel {
  Debug,
  Info,
  Warn,
  Error,
}
