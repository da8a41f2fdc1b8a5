/*
 * Computes the 11-character app hash that SmsRetriever messages must carry, from the package name
 * and the signing certificates. Signers are read with the package flag suited to the API level.
 * Each signature is tried in order and the first hash produced is returned. The result is an empty
 * string when no signature yields a hash.
 */
package asil.music.core.auth

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import asil.music.core.db.AndroidContextHolder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * هش ۱۱‌کاراکتری مخصوص SmsRetriever، ساخته‌شده از نام بسته و امضای برنامه.
 * اگر هیچ امضایی پیدا نشود رشتهٔ خالی برمی‌گردد.
 */
fun getSmsHashCode(): String {
    val context = AndroidContextHolder.context
    val packageName = context.packageName
    // API 28 and above read signing-certificate info, while older versions read the deprecated
    // signatures field; a missing list becomes empty, so the function returns "".
    val signatures: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners?.toList() ?: emptyList()
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            .signatures?.toList() ?: emptyList()
    }
    for (signature in signatures) {
        createHash(packageName, signature.toCharsString())?.let { return it }
    }
    return ""
}

private fun createHash(packageName: String, signature: String): String? {
    // The package name and the signature's character string are joined by a single space before
    // hashing.
    val appInfo = "$packageName $signature"
    return try {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(appInfo.toByteArray(StandardCharsets.UTF_8))
        // ۹ بایت اول SHA-256 به Base64 بدون padding و بدون شکست خط
        val hash = digest.digest().copyOfRange(0, 9)
        // Nine bytes are 72 bits, which encode to exactly 12 Base64 characters with no padding;
        // the first 11 are kept.
        Base64.encodeToString(hash, Base64.NO_PADDING or Base64.NO_WRAP).substring(0, 11)
    } catch (e: NoSuchAlgorithmException) {
        // A null result makes the loop move on to the next signature.
        null
    }
}
