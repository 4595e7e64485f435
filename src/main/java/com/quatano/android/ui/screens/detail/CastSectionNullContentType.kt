/*
 * A content-type function that returns null for every person, including a null one.
 */
package com.quatano.android.ui.screens.detail

internal object CastSectionNullContentType : Function1<Person?, Nothing?> {
    override fun invoke(it: Person?) = null
}
