package com.quatano.android.ui.component

/**
 * Three button variants; reordering them changes their ordinal values.
 */
enum class BtnKind { Primary, Secondary, TextOnly }
