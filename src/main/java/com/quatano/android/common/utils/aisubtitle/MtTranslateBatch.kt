/*
 * Copies each cue's text in batch order, pairs the lines with a fixed prompt that asks for
 * numbered, line-for-line Simplified Chinese output, and hands both to the engine's batch
 * translation, returning its integer result.
 */
package com.quatano.android.common.utils.aisubtitle

import com.quatano.android.common.utils.subtitle.SrtCue

internal suspend fun MtTranslateBatch(
    engine: LlamaEngine,
    batch: ArrayList<SrtCue>,
    callbacks: MtWorkerCallbacks,
): Int {
    val lines = Array(batch.size) { batch[it].text }
    val system = "你是专业的影视字幕翻译。用户消息中是按「数字. 英文」" +
        "编号的多行字幕，请把每一行分别翻译成简体中文，语气贴合影视对白，" +
        "译文必须是纯中文，不要残留任何英文单词（人名地名等专有名词除外），" +
        "只输出译文本身。输出行数必须与输入一致，按相同编号「数字. 中文」逐行输出，" +
        "不要合并、省略或增加行，不要任何解释。\n/no_think"
    return engine.translateBatch(lines, system, callbacks)
}
