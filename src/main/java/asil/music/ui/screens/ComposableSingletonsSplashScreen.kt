/*
 * Holds shared composable lambdas, each a RowScope content block that shows one Text from Strings,
 * so slots that take row content can reuse one fixed instance. Each lambda reads its string only
 * when it is invoked, not when the object is created.
 */
package asil.music.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import asil.music.strings.Strings

public object ComposableSingletonsSplashScreen {
  internal val openVpnSettingsText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.splashOpenVpnSettingsAction)
  }

  internal val openDateTimeSettingsText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.splashOpenDateTimeSettingsAction)
  }

  /**
   * This lambda and updateSupportText show the same support text but are separate instances, so
   * each caller keeps its own.
   */
  internal val connectionErrorSupportText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.profileSupport)
  }

  internal val closeText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.close)
  }

  internal val updateText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.updateAction)
  }

  internal val updateSupportText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.profileSupport)
  }

  internal val laterText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.later)
  }
}
