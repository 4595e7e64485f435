/*
 * Renders a focusable, clickable poster tile for a VideoEntity and supplies the formatting helpers
 * behind its secondary text. MoviePosterCard loads the poster with Coil, overlays rating,
 * resolution and progress badges, then shows the title, the year and SortValueRow. SortValueRow
 * draws logo rows for sort indices 2 and 3 and hands every other index to sortValueText.
 * sortValueText picks one field and formats it through formatHms, formatEpochDate,
 * resolutionDisplay, bitrateMbps or formatFileSize. The resolution badge comes from posterResInfo,
 * which scans the file path, or videoSrc when the path is blank, with a narrower pattern than
 * resolutionDisplay.
 */
package com.quatano.android.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quatano.android.R
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.ui.theme.DT
import java.util.Locale

@Composable
fun MoviePosterCard(
  video: VideoEntity,
  onClick: () -> Unit,
  label: String = "",
  sortIndex: Int = 0,
) {
  val isLargeScreen = rememberHarmonisLargeScreen()
  // Poster via Coil. The ratio starts at a default (narrower on large screens) and is
  // updated to the real ratio once the image loads so the Image isn't distorted.
  val defaultRatio = if (isLargeScreen) 0.5625f else 0.6666667f
  // Keyed on isLargeScreen, so a change of screen class recreates the state at the new default
  // ratio; onSuccess below then overwrites it with the loaded image's own ratio.
  val posterRatio = remember(isLargeScreen) { mutableStateOf(defaultRatio) }

  // One source feeds focusable, clickable and both collectors, so focus drives the border and
  // press drives the scale from the same interaction events.
  val interactionSource = remember { MutableInteractionSource() }
  val isFocused by interactionSource.collectIsFocusedAsState()
  val isPressed by interactionSource.collectIsPressedAsState()
  // Animates toward the press scale while pressed and back to 1 on release; because clickable is
  // given indication = null, this scale is the only visual press feedback.
  val scale by animateFloatAsState(
    targetValue = if (isPressed) DT.SCALE_PRESS_CARD else 1f,
    animationSpec = tween(DT.DURATION_INSTANT),
    label = "posterScale",
  )

  Column(
    modifier = Modifier
      .scale(scale)
      .focusable(interactionSource = interactionSource)
      .clickable(interactionSource = interactionSource, indication = null, onClick = { onClick() }),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(posterRatio.value)
        .then(
          if (isFocused) {
            Modifier.border(
              2.dp,
              DT.BORDER_FOCUS,
              RoundedCornerShape(DT.RADIUS_MD),
            )
          } else Modifier,
        ),
    ) {
    // A blank poster string is passed to Coil as a null model rather than as empty text.
    val posterUrl = video.poster.takeIf { it.isNotBlank() }
    AsyncImage(
      model = posterUrl,
      contentDescription = video.title,
      contentScale = androidx.compose.ui.layout.ContentScale.Fit,
      onSuccess = { state ->
        val size = state.painter?.intrinsicSize
        if (size != null && size.width > 0f && size.height > 0f) {
          // Width over height, clamped to 0.5..1. A 1000x1500 poster gives 0.667, while a
          // 2000x1000 image gives 2.0 and is clamped to 1, so the tile is never wider than tall.
          // Zero or missing sizes leave the current ratio untouched.
          posterRatio.value = (size.width / size.height).coerceIn(0.5f, 1f)
        }
      },
      modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(if (isLargeScreen) DT.RADIUS_MD else DT.RADIUS_SM - 2.dp))
        .background(DT.BG_CARD),
    )

    // Rating badge top-left
    if (video.rating.isNotBlank()) {
      Text(
        text = video.rating + com.quatano.android.common.utils.i18n.I18n.t("分"),
        fontSize = if (isLargeScreen) DT.FONT_SM.sp else DT.FONT_XS.sp,
        color = DT.RATING,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
          .align(Alignment.TopStart)
          .padding(start = DT.SPACE_XS, top = DT.SPACE_SM)
          .background(DT.BG_SCRIM, RoundedCornerShape(DT.RADIUS_XS))
          .padding(horizontal = 6.dp, vertical = 2.dp),
      )
    }

    val resInfo = posterResInfo(video)
    if (resInfo.isNotEmpty()) {
      // posterResInfo returns only 4K, HD, an nP value or the raw match such as UHD, so everything
      // except the first two gets the other badge color.
      val badgeColor = when (resInfo) {
        "4K" -> DT.BADGE_4K
        "HD" -> DT.BADGE_HD
        else -> DT.BADGE_OTHER
      }
      Text(
        text = resInfo,
        fontSize = 9.sp,
        color = Color.Black,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(top = DT.SPACE_SM, end = DT.SPACE_XS)
          .background(badgeColor, RoundedCornerShape(DT.RADIUS_XS))
          .padding(horizontal = DT.SPACE_XS, vertical = 1.dp),
      )
    }

    // Progress bar at the bottom when the video has playback progress.
    if (video.progress > 0 && video.duration > 0) {
      // Both values must be positive, which keeps the division away from zero. For example, 30 min
      // of 120 min gives 0.25, and progress past the duration is clamped to 1.
      LinearProgressIndicator(
        progress = { (video.progress.toFloat() / video.duration).coerceIn(0f, 1f) },
        color = DT.RATING,
        trackColor = DT.PROGRESS_BUFFER,
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .padding(horizontal = DT.SPACE_XS, vertical = DT.SPACE_XS)
          .height(if (isLargeScreen) 4.dp else 3.dp),
      )
    }
    }

    Text(
      text = video.title, fontSize = if (isLargeScreen) DT.FONT_BODY_SM.sp else 11.sp,
      color = DT.TEXT_PRIMARY, fontWeight = FontWeight.Medium,
      maxLines = 1,
      softWrap = false,
      overflow = TextOverflow.Ellipsis,
    )

    // Year plus the value of the active sort field.
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = video.year,
        fontSize = DT.FONT_XS.sp,
        color = DT.TEXT_TERTIARY,
        maxLines = 1,
        modifier = Modifier.weight(1f),
      )
      // The card always asks for the non-compact variant; compact = true selects the larger font,
      // logo and spacing sizes.
      SortValueRow(video, sortIndex, isLargeScreen, compact = false)
    }
  }
}

/**
 * Secondary value under the year for the active sort.
 * IMDb / Rotten Tomatoes get a logo prefix; the rest are muted text.
 */
@Composable
internal fun SortValueRow(video: VideoEntity, sortIndex: Int, isLargeScreen: Boolean, compact: Boolean) {
  when (sortIndex) {
    2 -> { // IMDb label + rating
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("IMDb", fontSize = if (compact) { if (isLargeScreen) DT.FONT_BODY_SM else DT.FONT_XS + 1 } else { if (isLargeScreen) DT.FONT_XS else DT.FONT_XS - 1 }.sp, color = DT.TEXT_TERTIARY)
        Spacer(Modifier.width(if (compact) 4.dp else 3.dp))
        // A blank rating is shown as 0 rather than hiding the row, unlike the poster badge, which
        // is skipped entirely when the rating is blank.
        val rating = if (video.rating.isBlank()) "0" else video.rating
        Text(
          text = rating + com.quatano.android.common.utils.i18n.I18n.t("分"),
          fontSize = if (compact) { if (isLargeScreen) DT.FONT_BODY else DT.FONT_SM } else { if (isLargeScreen) DT.FONT_XS + 1 else DT.FONT_XS }.sp,
          color = DT.RATING,
          fontWeight = FontWeight.Medium,
        )
      }
    }
    3 -> { // Rotten Tomatoes logo + RT value
      val logoSize = if (compact) { if (isLargeScreen) 16.dp else 14.dp } else { if (isLargeScreen) 14.dp else 12.dp }
      Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
          painter = painterResource(R.drawable.ic_rottentomatoes),
          contentDescription = null,
          modifier = Modifier.size(logoSize),
          contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(if (compact) 3.dp else 2.dp))
        // rtScore is shown as is, so a blank value leaves only the logo visible.
        Text(
          text = video.rtScore,
          fontSize = if (compact) { if (isLargeScreen) DT.FONT_BODY else DT.FONT_SM } else { if (isLargeScreen) DT.FONT_XS + 1 else DT.FONT_XS }.sp,
          color = RT_RED,
          fontWeight = FontWeight.Medium,
        )
      }
    }
    else -> { // Plain muted secondary text.
      val secondary = sortValueText(video, sortIndex)
      // Indices with no value come back as an empty string, and then nothing is drawn.
      if (secondary.isNotEmpty()) {
        Text(
          text = secondary,
          fontSize = if (compact) { if (isLargeScreen) DT.FONT_BODY_SM else DT.FONT_XS + 1 } else { if (isLargeScreen) DT.FONT_XS + 1 else DT.FONT_XS - 1 }.sp,
          color = DT.TEXT_TERTIARY,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

// Rotten Tomatoes red (#fa320a).
private val RT_RED = androidx.compose.ui.graphics.Color(0xFFFA320A)

/** Secondary display text for a given sort index (non-logo fields). */
internal fun sortValueText(video: VideoEntity, sortIndex: Int): String = when (sortIndex) {
  // Indices 2 and 3 are drawn by SortValueRow itself, and any index without a branch here yields
  // an empty string.
  4 -> video.rated
  5 -> if (video.duration > 0) formatHms(video.duration) else ""
  // Shows elapsed over total. For example, progress 65000 and duration 3725000 give 01:05 /
  // 1:02:05. With no progress it returns the same I18n string as the unplayed case of index 7.
  6 -> if (video.progress > 0) formatHms(video.progress) + " / " + formatHms(video.duration) else I18n.t("未播放")
  // watchedStateOf reduces progress and duration to a state; results 1 and 2 each select their own
  // string, and every other result shares the fallback.
  7 -> when (watchedStateOf(video.progress, video.duration)) {
    1 -> I18n.t("观看中")
    2 -> I18n.t("已播放")
    else -> I18n.t("未播放")
  }
  8 -> formatEpochDate(video.addedTime)
  9 -> formatEpochDate(video.lastWatchedAt)
  10 -> resolutionDisplay(video)
  // One decimal with Locale.US keeps the dot separator. A zero from bitrateMbps means size or
  // duration is missing, and then nothing is shown.
  11 -> bitrateMbps(video).let { if (it > 0) "%.1f Mbps".format(Locale.US, it) else "" }
  13 -> formatFileSize(video.size)
  else -> ""
}

internal fun formatFileSize(bytes: Long): String {
  // Non-positive sizes return an empty string so the row stays empty. The thresholds are binary:
  // 1536 bytes gives 1.5 KB, and 1023 gives 1023 B.
  if (bytes <= 0) return ""
  val d = bytes.toDouble()
  return when {
    d >= 1024.0 * 1024 * 1024 -> "%.1f GB".format(Locale.US, d / (1024.0 * 1024 * 1024))
    d >= 1024.0 * 1024 -> "%.1f MB".format(Locale.US, d / (1024.0 * 1024))
    d >= 1024.0 -> "%.1f KB".format(Locale.US, d / 1024.0)
    else -> "$bytes B"
  }
}

/** Runtime as `mm:ss` or `h:mm:ss` (en-US). */
internal fun formatHms(ms: Long): String {
  // Integer division truncates to whole seconds. 3725000 ms gives 3725 s, so h=1, m=2, s=5 and the
  // result is 1:02:05. 65000 ms gives 01:05, because the hours field is dropped when it is zero.
  val totalSec = ms / 1000
  val h = totalSec / 3600
  val m = (totalSec % 3600) / 60
  val s = totalSec % 60
  return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%02d:%02d".format(Locale.US, m, s)
}

internal fun formatEpochDate(ms: Long): String {
  if (ms <= 0) return ""
  // Calendar.getInstance uses the device's default time zone, so one epoch value can fall on
  // different dates in different zones.
  val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
  // Calendar.MONTH is zero-based, hence the +1 before formatting.
  return "%04d-%02d-%02d".format(
    Locale.US,
    cal.get(java.util.Calendar.YEAR),
    cal.get(java.util.Calendar.MONTH) + 1,
    cal.get(java.util.Calendar.DAY_OF_MONTH),
  )
}

internal fun resolutionDisplay(video: VideoEntity): String {
  val text = if (video.filePath.isBlank()) video.videoSrc else video.filePath
  // The first match from the left wins. The word boundaries need the token to be set apart by
  // non-word characters, so Movie.2160p.mkv matches 2160p.
  val match = Regex("""(\b(?:4320|2160|1440|1080|720|480|360)p\b|\b8[kK]\b|\b4[kK]\b|\b2[kK]\b|\buhd\b)""", RegexOption.IGNORE_CASE).find(text)
  // The match is normalized to a line count, so 4k and uhd both become 2160P and 1080p becomes
  // 1080P.
  return match?.groupValues?.get(1)?.let { "${normalizeResolutionNum(it)}P" } ?: ""
}

internal fun normalizeResolutionNum(s: String): Int {
  val raw = s.lowercase(Locale.US)
  // Order matters because these are substring tests, checked from the highest value down. The
  // fallback strips non-digits, so text without digits returns 0.
  return when {
    "4320" in raw || "8k" in raw -> 4320
    "2160" in raw || "4k" in raw || "uhd" in raw -> 2160
    "1440" in raw || "2k" in raw -> 1440
    "1080" in raw -> 1080
    "720" in raw -> 720
    "480" in raw -> 480
    "360" in raw -> 360
    else -> raw.replace(Regex("""[^0-9]"""), "").toIntOrNull() ?: 0
  }
}

/**
 * Bytes times 8, divided by seconds times one million. For example, 1.5e9 bytes over 6000000 ms
 * gives 12e9 bits / 6000 s = 2.0 Mbps.
 */
internal fun bitrateMbps(video: VideoEntity): Double =
  if (video.size > 0 && video.duration > 0) (video.size * 8) / ((video.duration / 1000.0) * 1_000_000.0) else 0.0

private fun posterResInfo(v: VideoEntity): String {
  val text = if (v.filePath.isBlank()) v.videoSrc else v.filePath
  // Unlike resolutionDisplay, this pattern has no 4320p, 1440p, 8K or 2K alternatives.
  val match = Regex("""(\b(?:2160|1080|720|480|360)p\b|\b4[kK]\b|\buhd\b)""", RegexOption.IGNORE_CASE).find(text)
  val value = match?.groupValues?.get(1)?.uppercase(Locale.US).orEmpty()
  if (value.isEmpty()) return ""
  // Only the exact value 4K maps to 2160. UHD has no digits, so it becomes 0 and falls through to
  // the else branch, which returns UHD itself.
  val n = if (value == "4K") 2160 else value.replace(Regex("[^0-9]"), "").toIntOrNull() ?: 0
  return when {
    // 2160p and 4K give 4K, 1080p gives HD, and 720p, 480p and 360p keep their number as nP.
    n >= 2160 -> "4K"
    n >= 1080 -> "HD"
    n > 0 -> "${n}P"
    else -> value
  }
}
