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
  internal val `lambda$1024527661`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.splashOpenVpnSettingsAction)
  }

  internal val `lambda$1749245788`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.splashOpenDateTimeSettingsAction)
  }

  /**
   * This lambda and the one showing the same support text further down are separate instances, so
   * each caller keeps its own.
   */
  internal val `lambda$-463255324`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.profileSupport)
  }

  internal val `lambda$-771617503`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.close)
  }

  internal val `lambda$1569286920`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.updateAction)
  }

  internal val `lambda$1581926626`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.profileSupport)
  }

  internal val `lambda$750978535`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = Strings.later)
  }
}
