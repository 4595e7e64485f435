/*
 * Runs one windowed transcription on the engine held in the reference: it passes the WAV and VAD
 * file paths, uses "auto" when no language hint is given, and returns the engine's integer result.
 */
package com.quatano.android.common.utils.aisubtitle

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun WhisperTranscribe(
    engine: Ref.ObjectRef<WhisperEngine>,
    wavFile: File,
    sliceStart: Double,
    windowLen: Double,
    langHint: String?,
    vadFile: File?,
    callbacks: RunTaskCallbacks,
): Int = engine.element.transcribe(
    wavFile.absolutePath, sliceStart, windowLen, langHint ?: "auto",
    vadFile?.absolutePath, callbacks,
)
