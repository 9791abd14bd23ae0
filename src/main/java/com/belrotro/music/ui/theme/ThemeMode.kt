package com.belrotro.music.ui.theme

/** 主题模式：浅色 / 深色 / 跟随系统。 */
enum class ThemeMode(val label: String) {
    /**
     * The label is the display text. SYSTEM follows the system setting.
     */
    LIGHT("浅色"), DARK("深色"), SYSTEM("跟随系统")
}
