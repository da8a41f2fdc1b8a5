/*
 * Builds a new Ktor HttpClient on each createClient call, with lenient JSON decoding, error
 * logging through AppLogger, and request defaults for the base URL, a JSON content type and
 * optional Authorization and X-Secret-Key headers. Whether verbose tracing is on is fixed when the
 * client is built.
 */
package asil.music.core.network

import com.taltetec.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class NetworkFactory(
    private val baseUrlProvider: () -> String,
    private val secretKey: String,
    private val tokenProvider: () -> String
) {
    private companion object {
        const val LOG_TAG = "NetworkFactory"
        const val API_TRACE_TAG = "API_TRACE"
    }

    fun createClient(): HttpClient {
        // Read once, so later flag changes don't affect a client that is already built.
        val verboseLogging = isNetworkDebugLoggingEnabled()
        return HttpClient {
            install(ContentNegotiation) {
                // Unknown fields are skipped, and an invalid or null value for a non-nullable
                // property with a default falls back to that default.
                json(Json {
                    ignoreUnknownKeys = true
                    isLenient = true
                    explicitNulls = false
                    coerceInputValues = true
                })
            }
            if (verboseLogging) {
                install(Logging) {
                    logger = object : Logger {
                        override fun log(message: String) {
                            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [KTOR] $message")
                        }
                    }
                    level = LogLevel.ALL
                }
            }
            HttpResponseValidator {
                validateResponse { response ->
                    val statusCode = response.status.value
                    // Only logs; nothing here throws, so the caller still gets the non-2xx
                    // response.
                    if (statusCode !in 200..299) {
                        logHttpError(response = response, cause = null)
                    }
                }
                handleResponseExceptionWithRequest { cause, _ ->
                    val responseException = cause as? ResponseException
                    // ResponseException carries the response, so its body can be logged; other
                    // failures log just the message.
                    if (responseException != null) {
                        logHttpError(responseException.response, responseException)
                    } else {
                        AppLogger.e(LOG_TAG, "API_ERROR: ${cause.message ?: "unknown exception"}")
                    }
                }
            }
            install(DefaultRequest) {
                // Ktor runs this block per request, so the providers are read again each time.
                url(baseUrlProvider())
                contentType(ContentType.Application.Json)
                val token = tokenProvider()
                // A blank token means no Authorization header is sent, rather than an empty Bearer
                // value.
                if (token.isNotBlank()) {
                    header("Authorization", "Bearer $token")
                }
                if (secretKey.isNotBlank()) {
                    // A blank key sends no header; the warning appears only when verbose logging
                    // is on.
                    header("X-Secret-Key", secretKey)
                } else if (verboseLogging) {
                    AppLogger.w(LOG_TAG, "API_WARN: X-Secret-Key is empty; protected endpoints may return 403.")
                }
            }
        }
    }
}
