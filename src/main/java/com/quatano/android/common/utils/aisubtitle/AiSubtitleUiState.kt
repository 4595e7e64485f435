package com.quatano.android.common.utils.aisubtitle

/**
 * 副字幕面板的 UI 快照（由 View 层据此渲染）。
 *
 * [visible] 是否展示 AI 字幕入口 / 面板；[running] 是否正在生成（驱动按钮进度态）；
 * [stageText] 生成阶段进度文案；[tracks] 已生成的 AI 轨列表；[selectedPath] 当前已选中
 * （作为勾选副字幕）的字幕路径（`null` = 未选中）；[errorText] 失败时的文案（`null` = 无错误）；
 * [canResume] 是否暴露"继续生成翻译"入口；[needsTranslation] / [skipTranslation] 提供给样式层的
 * 翻译展示标志；[canRegenerate] 是否暴露"重新生成"按钮；
 * [groupHeader] 分组标题条文案；[canGenerate] 是否暴露"生成"启动入口（默认 `true`）。
 */
data class AiSubtitleUiState(
    val visible: Boolean = false,
    val running: Boolean = false,
    val stageText: String = "",
    val tracks: List<AiSubtitleTrack> = emptyList(),
    val selectedPath: String? = null,
    val errorText: String? = null,
    val canResume: Boolean = false,
    val needsTranslation: Boolean = false,
    val skipTranslation: Boolean = false,
    val canRegenerate: Boolean = false,
    val groupHeader: String = "",
    val canGenerate: Boolean = true,
)
