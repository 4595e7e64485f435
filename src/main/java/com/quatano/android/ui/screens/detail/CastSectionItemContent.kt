/*
 * Shows one cast member from the list by index as an AvatarPersonChip, with a click handler that
 * passes that person to onPersonClick.
 */
package com.quatano.android.ui.screens.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CastSectionItemContent(
    private val items: List<Person>,
    private val onPersonClick: (Person) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val person = items[index]
        // Keyed on the callback and the person, so the lambda is rebuilt only when either changes.
        val onClick = remember(onPersonClick, person) {
            val onClick: () -> Unit = {
                onPersonClick(person)
            }
            onClick
        }
        AvatarPersonChip(
            person = person,
            onClick = onClick,
        )
    }
}
