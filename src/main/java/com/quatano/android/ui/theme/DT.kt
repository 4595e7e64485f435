/*
 * Holds the app's design tokens in one object: theme-dependent colors, plus fixed numbers for
 * spacing, sizes, corners, shadows, fonts, motion, breakpoints, grid and player layout. Every
 * public color is a getter that asks the private palette property, which picks Dark or Light from
 * isDark on each read. Because isDark is Compose snapshot state, a composable that reads any color
 * subscribes to it and recomposes when setTheme flips it. Colors start dark and need no setup
 * call. Every non-color token is a fixed value that no theme switch affects.
 */
package com.quatano.android.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// -- Colors ------------------------------------------------------------------
// Palette holds the per-theme (dark/light) color values; the colors below read
// from the active palette so they follow the theme set at runtime via setTheme().
object DT {

    /**
     * Declares each themed color once, so Dark and Light must both supply every entry; leaving one
     * out of either object stops the build.
     */
    private interface Palette {
        val BG_BASE: Color; val BG_ELEVATED: Color; val BG_CARD: Color
        val BG_OVERLAY: Color; val BG_HIGHLIGHT: Color; val BG_INPUT: Color
        val BG_SCRIM: Color; val BG_MASK: Color; val BG_MASK_LIGHT: Color
        val BG_BLUR: Color; val BG_STAGE: Color
        val ACCENT: Color; val ACCENT_TEXT: Color; val ACCENT_PRESSED: Color; val ACCENT_SOFT: Color
        val RATING: Color; val RATING_SOFT: Color
        val PROGRESS: Color; val PROGRESS_BUFFER: Color
        val BADGE_4K: Color; val BADGE_HD: Color; val BADGE_OTHER: Color
        val OVERLAY_BG: Color; val OVERLAY_BTN_BG: Color; val OVERLAY_TEXT: Color
        val GRADIENT_TRANSPARENT: Color; val STATUS_BAR_CONTENT: Color
        val LOCKSCREEN_ACCENT: Color; val LOCKSCREEN_BG: Color
        val LOCKSCREEN_TEXT: Color; val LOCKSCREEN_TEXT_SOFT: Color; val LOCKSCREEN_TRACK: Color
        val SUCCESS_DOT: Color; val SUCCESS: Color; val ERROR: Color; val WARNING: Color; val INFO: Color
        val TEXT_PRIMARY: Color; val TEXT_SECONDARY: Color; val TEXT_TERTIARY: Color
        val TEXT_DISABLED: Color; val TEXT_INVERSE: Color
        val BORDER: Color; val DIVIDER: Color; val DIVIDER_SUBTLE: Color; val BORDER_FOCUS: Color
        val SHADOW: Color; val ELEVATION_1: Color; val ELEVATION_2: Color; val ELEVATION_3: Color
    }

    /**
     * Colors are 32-bit ARGB literals with alpha in the top byte, so 0x99000000 is black at
     * 0x99/255, about 60% opacity, and 0xFF values are opaque.
     */
    private object Dark : Palette {
        override val BG_BASE = Color(0xFF0A0A0F)
        override val BG_ELEVATED = Color(0xFF13131C)
        override val BG_CARD = Color(0xFF1C1C28)
        override val BG_OVERLAY = Color(0xFF282836)
        override val BG_HIGHLIGHT = Color(0xFF343444)
        override val BG_INPUT = Color(0xFF171720)
        override val BG_SCRIM = Color(0x99000000)
        override val BG_MASK = Color(0xA6000000)
        override val BG_MASK_LIGHT = Color(0x33000000)
        override val BG_BLUR = Color(0xCC1C1C28)
        override val BG_STAGE = Color(0xFF0A0A0F)
        override val ACCENT = Color(0xFF4A90D9)
        override val ACCENT_TEXT = Color(0xFF5BA3E8)
        override val ACCENT_PRESSED = Color(0xFF3A7BC8)
        override val ACCENT_SOFT = Color(0x204A90D9)
        override val RATING = Color(0xFFFFB627)
        override val RATING_SOFT = Color(0x20FFB627)
        override val PROGRESS = Color(0xFF4A90D9)
        override val PROGRESS_BUFFER = Color(0x33FFFFFF)
        override val BADGE_4K = Color(0xFFDE9E44)
        override val BADGE_HD = Color(0xFF4A90D9)
        override val BADGE_OTHER = Color(0xFFC1B2A3)
        override val OVERLAY_BG = Color(0xCC000000)
        override val OVERLAY_BTN_BG = Color(0x33FFFFFF)
        override val OVERLAY_TEXT = Color(0xFFCCCCCC)
        override val GRADIENT_TRANSPARENT = Color(0x00000000)
        override val STATUS_BAR_CONTENT = Color(0xE6FFFFFF)
        override val LOCKSCREEN_ACCENT = Color(0xFF4A90D9)
        override val LOCKSCREEN_BG = Color(0xFF1A1A1A)
        override val LOCKSCREEN_TEXT = Color(0xFFFFFFFF)
        override val LOCKSCREEN_TEXT_SOFT = Color(0x99FFFFFF)
        override val LOCKSCREEN_TRACK = Color(0x26FFFFFF)
        override val SUCCESS = Color(0xFF34D399)
        override val SUCCESS_DOT = Color(0xFF34D399)
        override val ERROR = Color(0xFFFB7185)
        override val WARNING = Color(0xFFFBBF24)
        override val INFO = Color(0xFF60A5FA)
        override val TEXT_PRIMARY = Color(0xFFF5F2ED)
        override val TEXT_SECONDARY = Color(0xFFA8A4A0)
        override val TEXT_TERTIARY = Color(0xFF78747A)
        override val TEXT_DISABLED = Color(0xFF4A4852)
        override val TEXT_INVERSE = Color(0xFF181716)
        override val BORDER = Color(0xFF2A2836)
        override val DIVIDER = Color(0xFF282636)
        override val DIVIDER_SUBTLE = Color(0xFF1E1C2A)
        override val BORDER_FOCUS = Color(0xFF4A90D9)
        override val SHADOW = Color(0x73000000)
        override val ELEVATION_1 = Color(0x73000000)
        override val ELEVATION_2 = Color(0x8C000000)
        override val ELEVATION_3 = Color(0xA6000000)
    }

    /**
     * Several entries match Dark exactly (BG_STAGE, the badges, the overlay and lockscreen
     * colors), so these look the same whichever theme is active.
     */
    private object Light : Palette {
        override val BG_BASE = Color(0xFFE9E9EC)
        override val BG_ELEVATED = Color(0xFFF4F4F6)
        override val BG_CARD = Color(0xFFFBFBFD)
        override val BG_OVERLAY = Color(0xFFFFFFFF)
        override val BG_HIGHLIGHT = Color(0xFFDFDFE3)
        override val BG_INPUT = Color(0xFFFFFFFF)
        override val BG_SCRIM = Color(0xA6000000)
        override val BG_MASK = Color(0x66000000)
        override val BG_MASK_LIGHT = Color(0x38000000)
        override val BG_BLUR = Color(0xCCFFFFFF)
        override val BG_STAGE = Color(0xFF0A0A0F)
        override val ACCENT = Color(0xFF4A90D9)
        override val ACCENT_TEXT = Color(0xFF2E7DD1)
        override val ACCENT_PRESSED = Color(0xFF3A7BC8)
        override val ACCENT_SOFT = Color(0x334A90D9)
        override val RATING = Color(0xFFE8960C)
        override val RATING_SOFT = Color(0x20E8960C)
        override val PROGRESS = Color(0xFF4A90D9)
        override val PROGRESS_BUFFER = Color(0x1F000000)
        override val BADGE_4K = Color(0xFFDE9E44)
        override val BADGE_HD = Color(0xFF4A90D9)
        override val BADGE_OTHER = Color(0xFFC1B2A3)
        override val OVERLAY_BG = Color(0xCC000000)
        override val OVERLAY_BTN_BG = Color(0x33FFFFFF)
        override val OVERLAY_TEXT = Color(0xFFCCCCCC)
        override val GRADIENT_TRANSPARENT = Color(0x00000000)
        override val STATUS_BAR_CONTENT = Color(0xE6000000)
        override val LOCKSCREEN_ACCENT = Color(0xFF4A90D9)
        override val LOCKSCREEN_BG = Color(0xFF1A1A1A)
        override val LOCKSCREEN_TEXT = Color(0xFFFFFFFF)
        override val LOCKSCREEN_TEXT_SOFT = Color(0x99FFFFFF)
        override val LOCKSCREEN_TRACK = Color(0x26FFFFFF)
        override val SUCCESS = Color(0xFF2FA86C)
        override val SUCCESS_DOT = Color(0xFF2FA86C)
        override val ERROR = Color(0xFFE5484D)
        override val WARNING = Color(0xFFE8A017)
        override val INFO = Color(0xFF2E7DD1)
        override val TEXT_PRIMARY = Color(0xFF000000)
        override val TEXT_SECONDARY = Color(0xFF2E2E2E)
        override val TEXT_TERTIARY = Color(0xFF525252)
        override val TEXT_DISABLED = Color(0xFF909090)
        /**
         * Reuses Dark's primary text color instead of a new literal, so light-theme inverse text
         * stays in step with dark-theme body text.
         */
        override val TEXT_INVERSE = Dark.TEXT_PRIMARY
        override val BORDER = Color(0xFFD6D6DA)
        override val DIVIDER = Color(0xFFE0E0E3)
        override val DIVIDER_SUBTLE = Color(0xFFE8E8EB)
        override val BORDER_FOCUS = Color(0xFF4A90D9)
        override val SHADOW = Color(0x1F000000)
        override val ELEVATION_1 = Color(0x14000000)
        override val ELEVATION_2 = Color(0x1F000000)
        override val ELEVATION_3 = Color(0x2E000000)
    }

    /**
     * Snapshot state, so reads during composition are tracked; the private setter leaves setTheme
     * as the only way to change it from outside.
     */
    var isDark by mutableStateOf(true)
        private set
    /**
     * Re-evaluated on every access with no caching, so each color getter reads isDark and the
     * theme change shows at once.
     */
    private val palette: Palette get() = if (isDark) Dark else Light

    // Swap the theme used by all palette-backed colors below. Call-sites don't change.
    fun setTheme(dark: Boolean) { isDark = dark }

    // Backgrounds
    val BG_BASE: Color get() = palette.BG_BASE
    /**
     * Each color is a custom getter, not a stored value; a plain val with an initializer would
     * freeze whichever palette was active when DT was first loaded.
     */
    val BG_ELEVATED: Color get() = palette.BG_ELEVATED
    val BG_CARD: Color get() = palette.BG_CARD
    val BG_OVERLAY: Color get() = palette.BG_OVERLAY
    val BG_HIGHLIGHT: Color get() = palette.BG_HIGHLIGHT
    val BG_INPUT: Color get() = palette.BG_INPUT
    val BG_SCRIM: Color get() = palette.BG_SCRIM
    val BG_MASK: Color get() = palette.BG_MASK
    val BG_MASK_LIGHT: Color get() = palette.BG_MASK_LIGHT
    val BG_BLUR: Color get() = palette.BG_BLUR
    val BG_STAGE: Color get() = palette.BG_STAGE
    /**
     * Alias of BG_ELEVATED that goes through that getter, so it follows the theme as well.
     */
    val BG_SOFT: Color get() = BG_ELEVATED

    // Accent (brand)
    val ACCENT: Color get() = palette.ACCENT
    val ACCENT_TEXT: Color get() = palette.ACCENT_TEXT
    val ACCENT_PRESSED: Color get() = palette.ACCENT_PRESSED
    val ACCENT_SOFT: Color get() = palette.ACCENT_SOFT
    /**
     * Alias of ACCENT, resolved through its getter on each read.
     */
    val ACCENT_DEFAULT: Color get() = ACCENT

    // Functional colors
    val RATING: Color get() = palette.RATING
    val RATING_SOFT: Color get() = palette.RATING_SOFT
    val PROGRESS: Color get() = palette.PROGRESS
    val PROGRESS_BUFFER: Color get() = palette.PROGRESS_BUFFER
    val BADGE_4K: Color get() = palette.BADGE_4K
    val BADGE_HD: Color get() = palette.BADGE_HD
    val BADGE_OTHER: Color get() = palette.BADGE_OTHER
    val OVERLAY_BG: Color get() = palette.OVERLAY_BG
    val OVERLAY_BTN_BG: Color get() = palette.OVERLAY_BTN_BG
    val OVERLAY_TEXT: Color get() = palette.OVERLAY_TEXT
    val GRADIENT_TRANSPARENT: Color get() = palette.GRADIENT_TRANSPARENT
    /**
     * Near-white at E6 alpha in dark and near-black in light, so status bar content contrasts with
     * the base background of each theme.
     */
    val STATUS_BAR_CONTENT: Color get() = palette.STATUS_BAR_CONTENT
    /**
     * The lockscreen colors are identical in both palettes, so the lockscreen keeps a dark look
     * even in light theme.
     */
    val LOCKSCREEN_ACCENT: Color get() = palette.LOCKSCREEN_ACCENT
    val LOCKSCREEN_BG: Color get() = palette.LOCKSCREEN_BG
    val LOCKSCREEN_TEXT: Color get() = palette.LOCKSCREEN_TEXT
    val LOCKSCREEN_TEXT_SOFT: Color get() = palette.LOCKSCREEN_TEXT_SOFT
    val LOCKSCREEN_TRACK: Color get() = palette.LOCKSCREEN_TRACK

    // Status
    val SUCCESS: Color get() = palette.SUCCESS
    /**
     * Matches SUCCESS in both palettes today but has its own palette entry, so it can be changed
     * without touching SUCCESS.
     */
    val SUCCESS_DOT: Color get() = palette.SUCCESS_DOT
    val ERROR: Color get() = palette.ERROR
    val WARNING: Color get() = palette.WARNING
    val INFO: Color get() = palette.INFO

    // Text
    val TEXT_PRIMARY: Color get() = palette.TEXT_PRIMARY
    val TEXT_SECONDARY: Color get() = palette.TEXT_SECONDARY
    val TEXT_TERTIARY: Color get() = palette.TEXT_TERTIARY
    val TEXT_DISABLED: Color get() = palette.TEXT_DISABLED
    /**
     * In light theme this resolves to Dark.TEXT_PRIMARY, an off-white meant for dark surfaces.
     */
    val TEXT_INVERSE: Color get() = palette.TEXT_INVERSE

    // Border / divider
    val BORDER: Color get() = palette.BORDER
    val DIVIDER: Color get() = palette.DIVIDER
    val DIVIDER_SUBTLE: Color get() = palette.DIVIDER_SUBTLE
    val BORDER_FOCUS: Color get() = palette.BORDER_FOCUS

    // Elevation
    val SHADOW: Color get() = palette.SHADOW
    /**
     * Light uses much lower alphas than Dark, e.g. ELEVATION_1 is 0x14 (about 8%) against 0x73
     * (about 45%).
     */
    val ELEVATION_1: Color get() = palette.ELEVATION_1
    val ELEVATION_2: Color get() = palette.ELEVATION_2
    val ELEVATION_3: Color get() = palette.ELEVATION_3

    // -- Spacing (4dp base) ------------------------------------------------------
    val SPACE_XS = 4.dp
    /**
     * Spacing steps are in dp and are all multiples of the 4dp base: 4, 8, 12, 16, 20, 24, 32, 48.
     */
    val SPACE_SM = 8.dp
    val SPACE_MD = 12.dp
    val SPACE_BASE = 16.dp
    val SPACE_LG = 20.dp
    val SPACE_XL = 24.dp
    val SPACE_2XL = 32.dp
    val SPACE_3XL = 48.dp

    // -- Layout ------------------------------------------------------------------
    val HEIGHT_BUTTON = 48.dp
    val HEIGHT_BUTTON_SM = 36.dp
    val HEIGHT_INPUT = 44.dp
    val HEIGHT_ROW = 56.dp
    val HEIGHT_ROW_SM = 44.dp
    val HEIGHT_HEADER = 52.dp
    val HEIGHT_TABBAR = 56.dp

    // -- Corners -----------------------------------------------------------------
    val RADIUS_XS = 4.dp
    val RADIUS_SM = 8.dp
    val RADIUS_MD = 12.dp
    val RADIUS_LG = 16.dp
    val RADIUS_XL = 24.dp
    /**
     * Far larger than any normal control height; Compose limits a rounded corner to the shape's
     * size, so this gives fully rounded pill ends.
     */
    val RADIUS_PILL = 999.dp

    // -- Elevation offsets/blur/spread ------------------------------------------
    val ELEVATION_0_OFFSET_Y = 0
    /**
     * Shadow geometry as plain Ints with no unit attached, meant to pair by number with the
     * ELEVATION_n colors; spread is zero at every level.
     */
    val ELEVATION_0_BLUR = 0
    val ELEVATION_0_SPREAD = 0
    val ELEVATION_1_OFFSET_Y = 2
    val ELEVATION_1_BLUR = 8
    val ELEVATION_1_SPREAD = 0
    val ELEVATION_2_OFFSET_Y = 4
    val ELEVATION_2_BLUR = 16
    val ELEVATION_2_SPREAD = 0
    val ELEVATION_3_OFFSET_Y = 8
    val ELEVATION_3_BLUR = 28
    val ELEVATION_3_SPREAD = 0

    // -- Icons -------------------------------------------------------------------
    val ICON_SM = 16.dp
    val ICON_MD = 20.dp
    val ICON_LG = 24.dp
    val ICON_XL = 36.dp

    // -- Font sizes --------------------------------------------------------------
    val FONT_XS = 10f
    /**
     * Sizes are bare Floats, not sp, so callers must convert them, e.g. FONT_BODY.sp; FONT_MD is
     * the same 14f as FONT_BODY.
     */
    val FONT_SM = 12f
    val FONT_BODY_SM = 13f
    val FONT_BODY = 14f
    val FONT_MD = FONT_BODY
    val FONT_BODY_LG = 15f
    val FONT_TITLE = 16f
    val FONT_TITLE_LG = 18f
    val FONT_HEADLINE = 20f
    val FONT_DISPLAY = 24f

    // -- Font weights ------------------------------------------------------------
    val FONT_WEIGHT_REGULAR = 400
    /**
     * Weights use the 100–900 numeric scale that FontWeight(Int) accepts.
     */
    val FONT_WEIGHT_MEDIUM = 500
    val FONT_WEIGHT_BOLD = 700

    // -- Animation durations (in ms) ---------------------------------------------
    val DURATION_INSTANT = 100
    /**
     * Durations are Int milliseconds, in the form animation specs such as tween(durationMillis)
     * take.
     */
    val DURATION_FAST = 200
    val DURATION_NORMAL = 300
    val DURATION_SLOW = 450

    // -- Easing ------------------------------------------------------------------
    const val EASING_STANDARD = "ease-in-out"
    /**
     * Easing tokens are CSS-style names kept as const strings; nothing in this object turns them
     * into Compose Easing objects, so callers must map them.
     */
    const val EASING_DECELERATE = "ease-out"
    const val EASING_ACCELERATE = "ease-in"
    const val EASING_LINEAR = "linear"

    // -- Scale values ------------------------------------------------------------
    val SCALE_PRESS_BUTTON = 0.96f
    /**
     * Multiplicative scale factors: 0.96 shrinks a pressed element by 4%, and 1.03 grows a hovered
     * card by 3%.
     */
    val SCALE_PRESS_CARD = 0.96f
    val SCALE_HOVER_CARD = 1.03f

    // -- Breakpoints -------------------------------------------------------------
    val BP_SM = 320
    /**
     * Breakpoints are the lower bounds of the width ranges named in the grid comments below, in dp
     * as those comments state.
     */
    val BP_MD = 600
    val BP_LG = 840
    val BP_XL = 1200

    // -- Grid Columns (responsive) ----------------------------------------------
    val GRID_COLUMNS_SM = 3      // 320-599dp
    /**
     * SM and MD both give 3 columns, so crossing 600 changes nothing; e.g. a 700 width falls in MD
     * for 3 columns, and 900 falls in LG for 6.
     */
    val GRID_COLUMNS_MD = 3      // 600-839dp
    val GRID_COLUMNS_LG = 6      // 840-1199dp
    val GRID_COLUMNS_XL = 7      // 1200dp+
    /**
     * Upper limit for content width, in the same units as the breakpoints.
     */
    val GRID_CONTENT_MAX_WIDTH = 1440

    /**
     * Column and row gaps and page padding are plain Ints without dp, so callers add the unit,
     * picking the SM, LG or XL variant by breakpoint.
     */
    val GRID_GAP_SM = 10
    val GRID_GAP_LG = 16
    val GRID_ROWS_GAP_SM = 12
    val GRID_ROWS_GAP_LG = 18
    val GRID_PAGE_PAD_SM = 16
    val GRID_PAGE_PAD_LG = 20
    val GRID_PAGE_PAD_XL = 24

    // -- Tab Bar / Navigation Frame ---------------------------------------------
    val NAV_TABS_SM = 5
    /**
     * Number of navigation tabs shown at small and large widths.
     */
    val NAV_TABS_LG = 6
    val NAV_RAILING_WIDTH_COLLAPSED = 64
    /**
     * Navigation rail widths when collapsed and when expanded, as plain Ints.
     */
    val NAV_RAILING_WIDTH_EXPANDED = 220

    // -- Player Split Screen ----------------------------------------------------
    // Player/detail split ratio in percent
    val PLAYER_SPLIT_PLAYER = 70
    /**
     * PLAYER and DETAIL add up to 100, matching PLAYER_SPLIT_FULL, which is the case where the
     * player takes the whole width.
     */
    val PLAYER_SPLIT_DETAIL = 30
    val PLAYER_SPLIT_FULL = 100
    val PLAYER_SIDE_PANEL_MIN = 320
    /**
     * Side panel width bounds; e.g. 30% of a 1200 width is 360, which lies inside 320–400.
     */
    val PLAYER_SIDE_PANEL_MAX = 400
}
