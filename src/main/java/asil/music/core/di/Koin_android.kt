package asil.music.core.di

import android.app.Application

import asil.music.ads.AdPlacementController
import asil.music.ads.AndroidAdPlacementController
import asil.music.core.db.AndroidContextHolder
import asil.music.core.repository.MainRepository
import asil.music.core.store.AuthStore

import com.evvaNor.DataStoreUtil

import org.koin.core.module.Module
import org.koin.dsl.module

actual fun platformModule(): Module = module {
    single<Application> { AndroidContextHolder.context as Application }

    single<AdPlacementController> {
        AndroidAdPlacementController(
            repository = get<MainRepository>(),
            dataStore = get<DataStoreUtil>(),
            authStore = get<AuthStore>()
        )
    }
}

fun appConfig(): AppConfig {

    val pair = AppEndpoints.resolve(ClientPlatform.Android)

    return AppConfig(
        apiBaseUrl = pair.apiBase,
        mediaBaseUrl = pair.mediaBase,
        appVersion = "",
        null
    )
}
