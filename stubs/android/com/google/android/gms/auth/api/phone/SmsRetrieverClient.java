// Stand-in for SmsRetrieverClient of com.google.android.gms:play-services-auth-api-phone, which the
// package registry does not serve: startSmsRetriever returns a Task (play-services-tasks) that has
// already succeeded, and no SMS_RETRIEVED broadcast is ever sent.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    SmsRetrieverClient() {}

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
