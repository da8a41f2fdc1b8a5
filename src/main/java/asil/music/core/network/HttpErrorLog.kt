/*
 * Logs a failed HTTP response's status, cause message and body text under the NetworkFactory tag.
 */
package asil.music.core.network

import com.taltetec.AppLogger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

internal suspend fun logHttpError(response: HttpResponse, cause: Throwable?) {
    // A failing body read still yields a log line, with a placeholder in place of the body.
    val body = runCatching { response.bodyAsText() }.getOrElse { "<unreadable-body>" }
    AppLogger.e(
        "NetworkFactory",
        "API_ERROR: status=${response.status.value} | cause=${cause?.message ?: "none"} | body=$body"
    )
}
