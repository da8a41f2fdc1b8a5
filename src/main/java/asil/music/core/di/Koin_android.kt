/*
 * Sets up Android-specific dependency bindings and the app's endpoint configuration.
 * platformModule exposes the held application context and builds the ad placement controller from
 * a repository, a data store and the auth store, all resolved from the container. appConfig fills
 * AppConfig with the Android endpoints and the build-time secret.
 */
package asil.music.core.di

import android.app.Application

import asil.music.BuildConfig

import asil.music.ads.AdPlacementController
import asil.music.ads.AndroidAdPlacementController
import asil.music.core.db.AndroidContextHolder
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore

import com.evvaNor.DataStoreUtil

import org.koin.core.module.Module
import org.koin.dsl.module

fun platformModule(): Module = module {
    // The holder's context must be set before this is first resolved; if it is not an Application,
    // the cast throws.
    single<Application> { AndroidContextHolder.context as Application }

    // Repository, data store and auth store must be resolvable from the container when the
    // controller is first requested.
    single<AdPlacementController> {
        AndroidAdPlacementController(
            repo = get<MainRepository>(),
            dataStoreUtil = get<DataStoreUtil>(),
            authStore = get<AuthStore>()
        )
    }
}

fun appConfig(): AppConfig {

    val pair = AppEndpoints.resolve(ClientPlatform.Android)

    return AppConfig(
        apiBase = pair.apiBase,
        mediaBase = pair.mediaBase,
        secret = BuildConfig.CHAKAVAK_SECRET_KEY,
        null
    )
}
