/*
 * The app's one dialog frame and its parts. Every screen builds its dialogs from these, so they
 * share one shape, padding and spacing: a container with a column body, a title, a message and a
 * right-aligned row of actions. AppMessageDialog is the ready-made title + message + close form.
 */
package asil.music.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * A dialog that cannot be dismissed passes an empty onDismiss; back and outside taps then do
 * nothing.
 */
@Composable
fun AppDialogContainer(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                content = content,
            )
        }
    }
}

@Composable
fun AppDialogTitle(text: String, textAlign: TextAlign = TextAlign.Start) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleLarge,
        textAlign = textAlign,
    )
}

@Composable
fun AppDialogMessage(text: String, textAlign: TextAlign = TextAlign.Start) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodyMedium,
        textAlign = textAlign,
    )
}

@Composable
fun AppDialogActions(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        content = content,
    )
}

/**
 * Dismissing and the confirm button both call onDismiss; the dialog has no other action.
 */
@Composable
fun AppMessageDialog(
    title: String,
    message: String,
    confirm: String,
    onDismiss: () -> Unit,
) {
    AppDialogContainer(onDismiss = onDismiss) {
        AppDialogTitle(text = title)
        AppDialogMessage(text = message)
        AppDialogActions {
            OutlinedButton(onClick = onDismiss) {
                Text(text = confirm)
            }
        }
    }
}
