/*
 * Builds the Koin graph: initKoin reads appConfig() once, then starts Koin with one module of
 * singletons plus the datastore and platform modules. The HTTP client and ApiService get lambdas
 * that read AppEndpoints.current() and the AuthStoreSnapshot token instead of fixed values, so
 * later endpoint or token changes reach them.
 */
package asil.music.core.di

import asil.music.core.db.DatabaseFactory
import asil.music.core.db.DriverFactory
import asil.music.core.network.ApiService
import asil.music.core.network.NetworkFactory
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore
import asil.music.core.store.DataStoreAuthStore
import asil.music.core.store.DataStoreSettingsStore
import asil.music.core.store.SettingsStore
import asil.music.core.vm.AppController
import asil.music.db.ChakavakDatabase
import com.evvaNor.DataStoreUtil
import com.evvaNor.di.getDatastoreModule
import io.ktor.client.HttpClient
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Set only after startKoin returns, so if startKoin throws this stays false and a later initKoin
 * call tries again.
 */
private var started = false

fun initKoin() {
    if (started) return
    val config = appConfig()

    startKoin {
        modules(
            module {
                single { DriverFactory() }
                single<ChakavakDatabase> { DatabaseFactory(get()).create() }

                single<SettingsStore> { DataStoreSettingsStore(get<DataStoreUtil>()) }
                single<AuthStore> { DataStoreAuthStore(get<DataStoreUtil>()) }

                // Token is read from the shared AuthStoreSnapshot.
                single<HttpClient> {
                    // The base URL lambda follows whichever pair the last selectByIUser call made
                    // active.
                    NetworkFactory(
                        baseUrlProvider = { AppEndpoints.current().apiBase },
                        secretKey = config.secret,
                        tokenProvider = { get<AuthStoreSnapshot>().token },
                    ).createClient()
                }

                single {
                    ApiService(
                        client = get(),
                        apiBaseProvider = { AppEndpoints.current().apiBase },
                        secretKey = config.secret,
                        versionApiBase = config.versionApiBase,
                    )
                }

                single { MainRepository(get(), get()) }

                // A single instance, so the client's token lambda and AppController's authSnapshot
                // share one token.
                single { AuthStoreSnapshot() }

                // AppController's initialMediaBaseUrl resolves to this String by type; it comes
                // from config, not AppEndpoints.
                single<String> { config.mediaBase }

                single {
                    AppController(
                        repo = get(),
                        authStore = get(),
                        settingsStore = get(),
                        dataStoreUtil = get(),
                        authSnapshot = get(),
                        initialMediaBaseUrl = get(),
                    )
                }
            },
            getDatastoreModule(),
            platformModule(),
        )
    }

    started = true
}
