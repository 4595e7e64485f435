package com.quatano.android.ui.screens.player

import androidx.compose.runtime.Composer
import com.quatano.android.data.prefs.CaptionStyle

/** Composable lambda that forwards the captured caption style arguments, the composer and the changed flags. */
internal class PlayerScreenLambda28(private val label: String, private val captionStyle: CaptionStyle, private val flag1: Boolean, private val flag2: Boolean, private val flag3: Boolean, private val sample: String, private val size: Int, private val onFontChanged: (Int) -> Unit, private val onColorChanged: (Int) -> Unit, private val onBackgroundChanged: (Int) -> Unit, private val onEdgeChanged: (Int) -> Unit, private val onOpacityChanged: (Int) -> Unit, private val onSizeChanged: (Int) -> Unit, private val onOutlineChanged: (Int) -> Unit, private val onReset: () -> Unit, private val onBack: () -> Unit, private val onSave: () -> Unit, private val onPreview: () -> Unit, private val onClose: () -> Unit, private val changed1: Int, private val changed2: Int) : Function2<Composer, Int, Unit> { override fun invoke(composer: Composer, changed: Int) { return playerScreenBody4(label, captionStyle, flag1, flag2, flag3, sample, size, onFontChanged, onColorChanged, onBackgroundChanged, onEdgeChanged, onOpacityChanged, onSizeChanged, onOutlineChanged, onReset, onBack, onSave, onPreview, onClose, changed1, changed2, composer, changed) } }
