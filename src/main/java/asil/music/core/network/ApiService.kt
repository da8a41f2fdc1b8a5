/*
 * Calls a JSON backend over an HttpClient and turns its replies into model objects. Each public
 * method names a relative path and goes through safeGet or safePost. Those build the full URL,
 * optionally log the request and an equivalent curl command, send it, and pass the response to
 * parseOrThrow, which checks the status and decodes the body. checkPayment skips that shared path
 * and handles its own POST and status. The base URL is read again on every request unless a
 * non-blank override is given.
 */
package asil.music.core.network

import asil.music.core.model.AppLogRequest
import asil.music.core.model.CategoryEntity
import asil.music.core.model.CheckPaymentResponse
import asil.music.core.model.LinkModel
import asil.music.core.model.MobileVerifyRequest
import asil.music.core.model.MusicEntity
import asil.music.core.model.NewsEntity
import asil.music.core.model.OTPVerifyRequest
import asil.music.core.model.PaymentRequestBody
import asil.music.core.model.ProductEntity
import asil.music.core.model.QuestionEntity
import asil.music.core.model.SubscriptionResponse
import asil.music.core.model.UserResponse
import asil.music.core.model.VersionEntity
import asil.music.core.model.VideoResponse

import com.taltetec.AppLogger

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * apiBaseProvider is invoked each time a URL is built, so a changed base applies to the next
 * request. If there is no provider and no override, paths go out as bare relative strings.
 * secretKey is only used to decide whether the logged curl line shows a masked header.
 */
class ApiService(
    private val client: HttpClient,
    private val apiBaseProvider: (() -> String)? = null,
    private val secretKey: String = "",
    private val versionApiBase: String? = null
) {
    private companion object {
        const val LOG_TAG = "ApiService"
        const val API_TRACE_TAG = "API_TRACE"
    }

    /**
     * Decoding tolerates extra fields and loose syntax, and with coerceInputValues a null or
     * unknown enum value for a property with a default falls back to that default instead of
     * failing.
     */
    private val parser = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    suspend fun getAllCategories(): List<CategoryEntity> =
        safeGet<List<CategoryEntity>>("category/findAll")

    suspend fun getAllMusic(): List<MusicEntity> =
        safeGet<List<MusicEntity>>("music/findAll")

    /**
     * Any failure here (HTTP, network or parsing) is logged and thrown again, so refreshProducts
     * keeps the cached products.
     */
    suspend fun getAllProducts(): List<ProductEntity> =
        runCatching { safeGet<List<ProductEntity>>("product/findAll") }
            .getOrElse { error ->
                if (isNetworkDebugLoggingEnabled()) {
                    AppLogger.w(LOG_TAG, "API_WARN: GET product/findAll failed: ${error.message}.")
                }
                throw error
            }

    suspend fun getAllQuestion(): List<QuestionEntity> =
        safeGet<List<QuestionEntity>>("question/findAll")

    suspend fun getAllNews(): List<NewsEntity> =
        safeGet<List<NewsEntity>>("news/findAll")

    suspend fun getAllVideos(): List<VideoResponse> =
        safeGet<List<VideoResponse>>("video/findAll")

    /**
     * A null or blank versionApiBase falls back to the provider's base, as the other endpoints do.
     */
    suspend fun getAllVersion(): List<VersionEntity> =
        safeGet<List<VersionEntity>>(
            path = "version/findAll",
            baseOverride = versionApiBase
        )

    suspend fun otpVerify(body: OTPVerifyRequest): UserResponse =
        safePost<OTPVerifyRequest, UserResponse>("user/otpVerify", body)

    /**
     * Unit makes parseOrThrow skip decoding, so any 2xx reply, even an empty body, counts as
     * success.
     */
    suspend fun mobileVerify(body: MobileVerifyRequest): Unit =
        safePost<MobileVerifyRequest, Unit>("user/mobileVerify", body)

    suspend fun insertLog(body: AppLogRequest): Unit =
        safePost<AppLogRequest, Unit>("appLog/insert", body)

    suspend fun getAllSubscriptions(): List<SubscriptionResponse> =
        safeGet<List<SubscriptionResponse>>("subscription/findAll")

    suspend fun requestPayment(body: PaymentRequestBody): LinkModel =
        safePost<PaymentRequestBody, LinkModel>("payment/request", body)

    /**
     * Chiede al backend di verificare lo stato del pagamento. Una risposta 2xx viene
     * decodificata; qualunque altro stato restituisce una risposta con `active=false`.
     * Gli errori di rete o di parsing vengono propagati al chiamante.
     */
    suspend fun checkPayment(): asil.music.core.model.CheckPaymentResponse {
        val endpoint = "payment/check"
        val url = buildUrl(endpoint, baseOverride = null)
        // The POST has no body, and unlike safePost nothing is logged before it is sent.
        val response = client.post(url)
        // A failure to read the body propagates here, whereas parseOrThrow substitutes a
        // placeholder.
        val raw = response.bodyAsText()
        if (isNetworkDebugLoggingEnabled()) {
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [REQUEST] POST $url payload=<empty>")
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [CURL] ${buildCurl(method = "POST", url = url, payloadJson = null)}")
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [RESPONSE] POST $url status=${response.status.value} body=$raw")
        }
        // Only a 2xx body is decoded; any other status yields active=false instead of throwing,
        // unlike parseOrThrow, so callers never see an HTTP error from this endpoint.
        return if (response.status.value in 200..299) {
            // A 2xx body that is not valid JSON for this type throws, so only non-2xx statuses
            // become active=false.
            parser.decodeFromString<asil.music.core.model.CheckPaymentResponse>(raw)
        } else {
            // Stato non 2xx: trattato come pagamento non valido.
            asil.music.core.model.CheckPaymentResponse(active = false)
        }
    }

    /**
     * The inline reified form keeps T's full generic type, such as List<MusicEntity>, available to
     * decodeFromString.
     */
    private suspend inline fun <reified T> safeGet(path: String, baseOverride: String? = null): T {
        val url = buildUrl(path, baseOverride)
        if (isNetworkDebugLoggingEnabled()) {
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [REQUEST] GET $url")
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [CURL] curl -X GET \"$url\"")
        }

        val response = client.get(url)
        return parseOrThrow<T>(method = "GET", path = url, response = response)
    }

    private suspend inline fun <reified Req, reified Res> safePost(path: String, payload: Req): Res {
        val url = buildUrl(path, baseOverride = null)
        // This encoding is used only for the log line; if it fails, toString is logged. The actual
        // body is sent through setBody using the client's own configuration.
        val payloadJson = runCatching { parser.encodeToString(payload) }
            .getOrElse { payload.toString() }
        if (isNetworkDebugLoggingEnabled()) {
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [REQUEST] POST $url payload=$payloadJson")
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [CURL] ${buildCurl(method = "POST", url = url, payloadJson = payloadJson)}")
        }

        val response = client.post(url) {
            setBody(payload)
        }
        return parseOrThrow<Res>(method = "POST", path = url, response = response)
    }

    private suspend inline fun <reified T> parseOrThrow(
        method: String,
        path: String,
        response: HttpResponse
    ): T {
        // If the body cannot be read, a 2xx status with a non-Unit T then fails at decoding
        // because the placeholder is not JSON.
        val raw = runCatching { response.bodyAsText() }.getOrDefault("<unreadable-body>")
        if (isNetworkDebugLoggingEnabled()) {
            AppLogger.d(LOG_TAG, "$API_TRACE_TAG: [RESPONSE] $method $path status=${response.status.value} body=$raw")
        }
        // Any non-2xx status throws with the status, URL and raw body, so callers must catch.
        if (response.status.value !in 200..299) {
            throw IllegalStateException("HTTP ${response.status.value} on $path: $raw")
        }
        // This check must come before decoding, because an empty 2xx body would not decode as
        // Unit.
        if (T::class == Unit::class) {
            return Unit as T
        }
        return parser.decodeFromString<T>(raw)
    }

    private fun buildUrl(path: String, baseOverride: String?): String {
        // A blank override counts as absent. For example, override "  " trims to "" and the
        // provider's base is used instead.
        val base = baseOverride?.trim().orEmpty()
            .ifEmpty { apiBaseProvider?.invoke()?.trim().orEmpty() }
        if (base.isEmpty()) return path
        // Exactly one slash joins base and path. For example, base "host/v1" with path
        // "/music/findAll" becomes "host/v1/music/findAll", and base "host/v1/" gives the same
        // result.
        val normalizedBase = if (base.endsWith("/")) base else "$base/"
        val normalizedPath = path.trimStart('/')
        return normalizedBase + normalizedPath
    }

    private fun buildCurl(method: String, url: String, payloadJson: String?): String {
        // Each single quote is escaped so the payload stays inside the single-quoted --data
        // argument. For example, it's becomes it'"'"'s.
        val safePayload = payloadJson?.replace("'", "'\"'\"'")
        // Il valore del segreto viene mascherato per non finire nei log
        val secretPart = secretKey.trim().takeIf { it.isNotEmpty() }?.let { " -H \"X-Secret-Key: ***\"" } ?: ""
        // A null payload, as checkPayment passes, leaves out the --data part entirely.
        if (safePayload == null) {
            return "curl -X $method \"$url\" -H \"Content-Type: application/json\"$secretPart"
        }
        return "curl -X $method \"$url\" -H \"Content-Type: application/json\"$secretPart --data '$safePayload'"
    }
}
