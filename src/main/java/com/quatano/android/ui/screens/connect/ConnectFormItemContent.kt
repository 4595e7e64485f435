/*
 * Renders one connect-form row per lazy-list index, treating the item there as a ConnectFormField
 * and drawing either a label with a switch or a single-line outlined text field. Current values
 * are read from the values map by field key. Each edit goes back out through onValueChange as a
 * key and a string, so the caller owns the state and must pass an updated map for the change to
 * show. Listener objects are remembered per callback and field, so recompositions reuse them.
 */
package com.quatano.android.ui.screens.connect

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.quatano.android.ui.theme.DT

/**
 * Lazy-list item content of the connect form: a labelled switch for toggle fields,
 * a single-line text field (masked for passwords) otherwise.
 */
internal class ConnectFormItemContent(
    private val items: List<Any?>,
    private val values: Map<String, String>,
    private val onValueChange: (String, String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Called by the lazy list for each visible index; changed carries the caller's change bits,
     * which are copied into dirty before deciding whether to emit or skip.
     */
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When bits 6 are clear the caller gave no verdict on item, so the composer compares it
        // and records 4 for changed or 2 for unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // The same check for index in the next bit slot: 32 when it changed, 16 when not.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipping needs the masked bits to equal exactly 146, meaning 2 and 16 plus 128 from the
        // caller and not 1; with changed 0 and both arguments unchanged, dirty is 18, so the body
        // still runs.
        if ((dirty and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // Every entry reachable by index must be a ConnectFormField, or this cast throws
            // ClassCastException.
            val itemContent = items[index] as ConnectFormField
            // The toggle and text branches use different group keys, so when a field changes kind
            // the composer replaces the subtree instead of matching it against the other layout.
            composer.startReplaceGroup(369849303)
            if (itemContent.isToggle) {
                composer.startReplaceGroup(369846605)
                composer.renderContent {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = itemContent.label,
                            modifier = Modifier.weight(1f),
                            color = DT.TEXT_PRIMARY,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // A missing value falls back to the field's default; the switch is on only
                        // for the exact string "true", so "True" or "1" show as off.
                        val toggleValue = values[itemContent.key] ?: itemContent.default
                        Switch(
                            checked = toggleValue == "true",
                            onCheckedChange = remember(onValueChange, itemContent) {
                                ToggleChangeListener(
                                    onValueChange = onValueChange,
                                    itemContent = itemContent,
                                )
                            },
                        )
                    }
                }
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(370728617)
                // Unlike toggles, text fields ignore the field default and start empty when no
                // value is stored.
                val text = values[itemContent.key] ?: ""
                composer.renderContent {
                    @Suppress("UNCHECKED_CAST")
                    OutlinedTextField(
                        value = text,
                        onValueChange = remember(onValueChange, itemContent) {
                            TextChangeListener(
                                onValueChange = onValueChange,
                                itemContent = itemContent,
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                        label = rememberComposableLambda(
                            835664729,
                            true,
                            FieldLabel(itemContent),
                        ) as @Composable () -> Unit,
                        placeholder = rememberComposableLambda(
                            -2087819336,
                            true,
                            FieldPlaceholder(itemContent),
                        ) as @Composable () -> Unit,
                        visualTransformation = if (itemContent.isPassword) {
                            // Passwords show as mask characters while the stored value stays plain
                            // text.
                            PasswordVisualTransformation()
                        } else {
                            VisualTransformation.None
                        },
                        singleLine = true,
                    )
                }
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing relevant changed, so the item's previous output is kept.
            composer.skipToGroupEnd()
        }
    }
}

/** Runs composable [content] in this composer, the way compiled composable lambdas are invoked. */
@Suppress("UNCHECKED_CAST")
private fun Composer.renderContent(content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(this, 0)
}

/** Stores a switch's new state under the field's key, as "true" or "false". */
private class ToggleChangeListener(
    private val onValueChange: (String, String) -> Unit,
    private val itemContent: ConnectFormField,
) : (Boolean) -> Unit {
    /**
     * Writes "true" or "false", the exact strings the switch compares against when reading back.
     */
    override fun invoke(checked: Boolean) = onValueChange(itemContent.key, checked.toString())
}

/** Stores the typed text under the field's key. */
private class TextChangeListener(
    private val onValueChange: (String, String) -> Unit,
    private val itemContent: ConnectFormField,
) : (String) -> Unit {
    override fun invoke(text: String) = onValueChange(itemContent.key, text)
}

private fun FieldLabel(itemContent: ConnectFormField): @Composable () -> Unit = { Text(itemContent.label) }

private fun FieldPlaceholder(itemContent: ConnectFormField): @Composable () -> Unit = { Text(itemContent.placeholder) }
