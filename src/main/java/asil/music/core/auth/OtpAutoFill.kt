package asil.music.core.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import asil.music.core.db.AndroidContextHolder
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.Flow

/**
 * خواندن خودکار OTP از پیام SMS با SmsRetriever.
 */
object OtpAutoFill {
    /** جریان کدِ ۴‌رقمی از پیام تأیید رسیده؛ بعد از collect خودکار ثبت می‌شود. */
    fun codes(): Flow<String> = callbackFlow {
        val ctx = AndroidContextHolder.context
        // Retrieval is started before the receiver is registered; the matching message arrives
        // later through the broadcast.
        SmsRetriever.getClient(ctx).startSmsRetriever()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION != intent?.action) return
                // Without extras there is no status or message to read, so the broadcast is
                // ignored.
                val extras = intent!!.extras ?: return
                @Suppress("DEPRECATION")
                when ((extras[SmsRetriever.EXTRA_STATUS] as? Status)?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val msg = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: ""
                        // Takes the first standalone four-digit run; a message with none sends
                        // nothing, and trySend drops the code if the flow is closed.
                        Regex("\\b\\d{4}\\b").find(msg)?.value?.let { trySend(it) }
                    }
                }
            }
        }
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Exported for Play services, but only broadcasts sent with its SEND_PERMISSION arrive. On
        // API 33 and above an export flag is required, here RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        else @Suppress("UnspecifiedRegisterReceiverFlag") ctx.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        // Unregistering may throw if already unregistered, so the failure is swallowed when
        // collection stops.
        awaitClose { runCatching { ctx.unregisterReceiver(receiver) } }
    }
}
