/*
 * Sorts directories ahead of files. Two entries of the same kind compare equal.
 */
package com.quatano.android.ui.screens.connect

import com.quatano.android.protocol.clouddrive.CloudDriveEntry

import kotlin.comparisons.compareValues

/** 目录排在文件前面 */
class DirectoriesFirstComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int {
      val vb = (b as CloudDriveEntry).isDirectory
             val va = (a as CloudDriveEntry).isDirectory
             // Comparing b before a puts true first, so a directory against a file gives a
             // negative result.
             return compareValues(vb, va)
  }
}
