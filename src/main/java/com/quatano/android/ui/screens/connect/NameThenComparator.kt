/*
 * Wraps another comparator and breaks its ties by entry name.
 */
package com.quatano.android.ui.screens.connect

import com.quatano.android.protocol.clouddrive.CloudDriveEntry

import kotlin.comparisons.compareValues

/** 前一个比较器相等时按名称排序 */
class NameThenComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
      val previousCompare = this.previous.compare(a, b)
      // Names compare as case-sensitive strings, so "B" sorts before "a". An item that is not a
      // CloudDriveEntry makes the cast throw.
      return if (previousCompare != 0) previousCompare else compareValues((a as CloudDriveEntry).name, (b as CloudDriveEntry).name)
  }
}
