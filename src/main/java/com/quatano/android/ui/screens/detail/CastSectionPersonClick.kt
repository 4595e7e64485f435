/*
 * Binds one person to a click handler so the handler can be passed as a no-argument callback.
 */
package com.quatano.android.ui.screens.detail

internal class CastSectionPersonClick(
    private val onPersonClick: (Person) -> Unit,
    private val person: Person,
) : Function0<Unit> {
    override fun invoke() = onPersonClick(person)
}
