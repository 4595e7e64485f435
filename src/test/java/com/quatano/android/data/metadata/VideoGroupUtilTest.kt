/*
 * Passes five rows to groupVideosByMovie and checks the size of each group, the main video of the
 * largest and the categories of the others.
 */
package com.quatano.android.data.metadata

import com.quatano.android.data.db.VideoEntity
import org.junit.Assert.assertEquals
import org.junit.Test

/** The home screen's grouping: one group per movie, across ids and names, server rows kept apart. */
class VideoGroupUtilTest {
    @Test
    fun groupsFilesOfOneMovie() {
        val groups = VideoGroupUtil.groupVideosByMovie(listOf(
            VideoEntity(title = "黑客帝国", doubanId = "tt0133093", addedTime = 5),
            VideoEntity(title = "The Matrix", addedTime = 3, poster = "/p.jpg"),
            VideoEntity(title = "黑客帝国", nameEn = "The Matrix", doubanId = "tt0133093", addedTime = 4),
            VideoEntity(title = "黑客帝国", category = "Emby", addedTime = 1),
            VideoEntity(title = "Up", addedTime = 2),
        ))
        // The two rows with doubanId tt0133093 and the row titled The Matrix form one group of 3;
        // the row with category Emby, though titled like them, and Up each form their own.
        assertEquals(listOf(3, 1, 1), groups.map { it.files.size })
        // The main video of that group is The Matrix row, with its poster and its addedTime of 3.
        assertEquals(Triple("The Matrix", "/p.jpg", 3L), groups[0].mainVideo.let { Triple(it.title, it.poster, it.addedTime) })
        // The single groups follow in the order Emby row, then Up.
        assertEquals(listOf("Emby", ""), groups.drop(1).map { it.mainVideo.category })
    }
}
