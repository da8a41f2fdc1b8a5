package asil.music.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import asil.music.MainActivity
import asil.music.TestBackend
import asil.music.core.nav.RootRoute
import asil.music.core.vm.AppController
import asil.music.settings.AppLanguage
import asil.music.ui.screens.DeviceSetup
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), not part of the test suite and asserting nothing: starts the stand-in
 * server (RoboTestApp), launches MainActivity under Robolectric pointed at it, lets the splash run to
 * its first resting screen, writes target/screen.png and prints the texts on the screen.
 * -Dstart.timezone=Asia/Tehran takes the iUser (login) path; -Dstart.language=English answers the
 * first-run language picker and runs on to the next resting screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartCommand {
    @get:Rule(order = 0)
    val device = DeviceSetup(timeZone = System.getProperty("start.timezone") ?: "Europe/Berlin")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        println("Stand-in server: ${TestBackend.baseUrl}")
        val controller = GlobalContext.get().get<AppController>()
        awaitRest(controller)
        val language = System.getProperty("start.language")?.let { AppLanguage.valueOf(it) }
        if (language != null && controller.splashLanguagePickerVisible) {
            rule.runOnUiThread { controller.onSplashLanguagePicked(language) }
            awaitRest(controller)
        }
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen (${controller.rootRoute}) written to target/screen.png; texts on it:")
        val texts = SemanticsMatcher("has text") {
            it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.EditableText) != null
        }
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val text = node.config.getOrNull(SemanticsProperties.EditableText)?.text
                ?: node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
            if (text.isNotBlank()) println("  $text")
        }
    }

    /**
     * Resting: no request in flight, and either past the splash or a splash prompt is up. A start
     * that never rests is still shown as it stands after a minute.
     */
    private fun awaitRest(c: AppController) {
        runCatching {
            rule.waitUntil(60_000) {
                rule.waitForIdle()
                !c.loading && (c.rootRoute != RootRoute.Splash || c.splashLanguagePickerVisible ||
                    c.splashDateTimeGateVisible || c.splashVpnProxyGateVisible || c.splashShowRetry ||
                    !c.forceUpdateMessage.isNullOrBlank())
            }
        }.onFailure { println("The splash did not come to rest within a minute.") }
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
    }

    /** The activity's window and, dimmed beneath them, any dialog windows centred over it. */
    private fun screenshot(): Bitmap {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        lateinit var bitmap: Bitmap
        rule.runOnUiThread {
            val decor = rule.activity.window.decorView
            bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            roots.filter { it !== decor && it.isShown && it.width > 0 }.forEach { view ->
                canvas.drawColor(Color.argb(0x66, 0, 0, 0))
                canvas.save()
                canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
                view.draw(canvas)
                canvas.restore()
            }
        }
        return bitmap
    }
}
