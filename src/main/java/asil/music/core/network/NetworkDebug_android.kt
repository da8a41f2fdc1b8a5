/*
 * Returns a constant false, so verbose network tracing stays off.
 */
package asil.music.core.network

fun isNetworkDebugLoggingEnabled(): Boolean = false
