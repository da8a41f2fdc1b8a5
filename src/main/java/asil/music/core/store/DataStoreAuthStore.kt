/*
 * Keeps AuthData in a secure key-value store and mirrors it in an in-memory StateFlow. The flow is
 * seeded once from the store at construction. update and clear act on all six keys before setting
 * the flow, so collectors see a new value only after every store call returns.
 */
package asil.music.core.store

import com.evvaNor.DataStoreUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

class DataStoreAuthStore(
    private val dataStoreUtil: DataStoreUtil,
) : AuthStore {
    /**
     * runBlocking holds the constructing thread until all six reads return; null reads become
     * empty strings.
     */
    private val authState = MutableStateFlow(
        runBlocking { readFromSecureStore() },
    )

    override val state: Flow<AuthData> = authState

    override suspend fun update(data: AuthData) {
        dataStoreUtil.writeSecure("mobile", data.mobile)
        dataStoreUtil.writeSecure("token", data.token)
        dataStoreUtil.writeSecure("verificationId", data.verificationId)
        dataStoreUtil.writeSecure("firstName", data.firstName)
        dataStoreUtil.writeSecure("lastName", data.lastName)
        dataStoreUtil.writeSecure("avatar", data.avatar)
        // Set last: if any write throws, the flow keeps its old value.
        authState.value = data
    }

    override suspend fun clear() {
        dataStoreUtil.removeSecure("mobile")
        dataStoreUtil.removeSecure("token")
        dataStoreUtil.removeSecure("verificationId")
        dataStoreUtil.removeSecure("firstName")
        dataStoreUtil.removeSecure("lastName")
        dataStoreUtil.removeSecure("avatar")
        // The all-empty default, the same value readFromSecureStore builds when every read returns
        // null.
        authState.value = AuthData()
    }

    private suspend fun readFromSecureStore(): AuthData = AuthData(
        mobile = dataStoreUtil.readSecure("mobile").orEmpty(),
        token = dataStoreUtil.readSecure("token").orEmpty(),
        verificationId = dataStoreUtil.readSecure("verificationId").orEmpty(),
        firstName = dataStoreUtil.readSecure("firstName").orEmpty(),
        lastName = dataStoreUtil.readSecure("lastName").orEmpty(),
        avatar = dataStoreUtil.readSecure("avatar").orEmpty(),
    )
}
