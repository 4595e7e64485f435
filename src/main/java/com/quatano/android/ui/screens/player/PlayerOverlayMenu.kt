package com.quatano.android.ui.screens.player

/** 当前显示的悬浮菜单 */
enum class PlayerOverlayMenu { NONE, SPEED, SUBTITLE, AUDIO, SCALE }
