/*
 * Shows every film linked to one person, given that person's name and id. It gets a
 * PersonDetailViewModel built from those values and observes its loading and movies state, then
 * picks one of three bodies: a spinner, an empty message, or a poster grid. Tapping a card passes
 * that video to the view model's play, whose callback gets an id and navigates to the player
 * route. The top bar's back button pops the back stack. PersonMovieCard draws each grid cell from
 * a single VideoEntity.
 */
package com.quatano.android.ui.screens.detail

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.quatano.android.common.utils.i18n.I18n
import com.quatano.android.data.db.VideoEntity
import com.quatano.android.ui.common.rememberHarmonisGridColumns
import com.quatano.android.ui.navigation.Routes
import com.quatano.android.ui.theme.DT

/**
 * 演员/导演 专属页:
 *   - 顶部 back + 标题
 *   - 网格化列出该人参与的所有影片
 *   - 不引入角色名称 / 简介 / 来源图标等额外装饰
 */
@Composable
fun PersonDetailScreen(
    navController: NavController,
    personName: String,
    personId: String
) {
    // The application context, not the activity, is given to the factory, so the view model never
    // holds an activity reference.
    val app = LocalContext.current.applicationContext as Application
    // With no key, viewModel returns any instance of this class already held by the current owner.
    // The factory's name and id therefore only take effect when the instance is first created.
    val vm: PersonDetailViewModel = viewModel(
        factory = PersonDetailViewModel.Factory(app, personName, personId)
    )
    // Each emission from these flows recomposes the screen, and the when block below re-decides
    // which body to show.
    val loading by vm.loading.collectAsState()
    val movies by vm.movies.collectAsState()

    Scaffold(
        topBar = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(DT.BG_ELEVATED)
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 4.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = I18n.t("返回"),
                            tint = DT.TEXT_PRIMARY
                        )
                    }
                    Text(
                        text = personName,
                        color = DT.TEXT_PRIMARY,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    ) { inner ->
        when {
            // Loading is checked first, so the spinner replaces the grid whenever loading is true,
            // even if a list is already present.
            loading -> Box(
                Modifier.fillMaxSize().padding(inner),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
            // This branch is reached only once loading is false, so an empty list here means the
            // lookup finished with no films.
            movies.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(inner),
                contentAlignment = Alignment.Center
            ) {
                Text(I18n.t("未找到该演员参与的影片"), color = DT.TEXT_SECONDARY)
            }
            else -> {
                // padding(inner) keeps the grid below the top bar, and contentPadding adds a 12dp
                // margin around the whole grid.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(rememberHarmonisGridColumns()),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(inner)
                ) {
                    // The key is videoSrc, or the title when videoSrc is blank. For example,
                    // videoSrc "" with title "X" gives the key "X". Lazy grids need every key to
                    // be unique within the list, because keys are how item state follows a row
                    // when the list changes.
                    items(movies, key = { it.videoSrc.ifBlank { it.title } }) { v ->
                        PersonMovieCard(v) {
                            // Navigation happens only if play calls the callback. The id it passes
                            // is turned into a string for Routes.player.
                            vm.play(v) { id -> navController.navigate(Routes.player(id.toString())) }
                        }
                    }
                }
            }
        }
    }
}

/** 网格里展示单个参演影片: 海报 + 标题 + 年份 (无角色/简介/来源) */
@Composable
private fun PersonMovieCard(video: VideoEntity, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple follow the
    // rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DT.BG_CARD)
            .clickable(onClick = onClick)
    ) {
        // Height follows width at 2:3. A 120dp-wide cell gets a 180dp-tall poster area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
        ) {
            // A blank poster becomes null instead of an empty string. Wherever no image is drawn,
            // the card-colored background shows.
            AsyncImage(
                model = video.poster.takeIf { it.isNotBlank() },
                contentDescription = video.title,
                modifier = Modifier
                    .fillMaxSize()
                    .background(DT.BG_CARD),
                contentScale = ContentScale.Crop
            )
            // 年份徽章 (覆盖在海报左上)
            if (video.year.isNotBlank()) {
                // Modifier order shapes the badge. The first padding moves it 6dp in from the
                // corner, the translucent background fills only what remains, and the inner
                // padding sets the text inside that pill.
                Text(
                    text = video.year,
                    color = DT.TEXT_PRIMARY,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .background(
                            Color(0x66000000),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(horizontal = 5.dp, vertical = 1.dp)
                )
            }
        }
        // The title sits under the poster and is capped at two lines, so long titles end in an
        // ellipsis.
        Text(
            text = video.title,
            color = DT.TEXT_PRIMARY,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp)
        )
    }
}
