package com.quatano.android.ui.component

/**
 * Four button variants; reordering them changes their ordinal values.
 */
enum class BtnKind { Primary, Secondary, TextOnly, Danger }
