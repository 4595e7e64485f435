package com.quatano.android.ui.screens.player

import androidx.compose.runtime.Composer
import com.quatano.android.common.utils.aisubtitle.AiSubtitleUiState

/** Composable lambda that forwards the captured subtitle and AI subtitle arguments, the composer and the changed flags. */
internal class PlayerScreenLambda16(private val subtitleTracks: List<SubtitleFormat>, private val selectedSubtitle: Int?, private val onSubtitleSelected: (Int?) -> Unit, private val onClose: () -> Unit, private val onReset: () -> Unit, private val aiState: AiSubtitleUiState, private val onAiGenerate: () -> Unit, private val onAiCancel: () -> Unit, private val onAiDismiss: () -> Unit, private val onAiLanguage: (AiSubtitleLanguage) -> Unit, private val onAiStyle: (AiSubtitleGeneratedStyle) -> Unit, private val onAiRetry: () -> Unit, private val changed1: Int, private val changed2: Int, private val changed3: Int) : Function2<Composer, Int, Unit> { override fun invoke(composer: Composer, changed: Int) { return playerScreenBody3(subtitleTracks, selectedSubtitle, onSubtitleSelected, onClose, onReset, aiState, onAiGenerate, onAiCancel, onAiDismiss, onAiLanguage, onAiStyle, onAiRetry, changed1, changed2, changed3, composer, changed) } }
