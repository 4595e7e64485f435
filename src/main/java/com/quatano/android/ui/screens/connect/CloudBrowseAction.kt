package com.quatano.android.ui.screens.connect

import androidx.compose.runtime.MutableState
import com.quatano.android.protocol.clouddrive.CloudDriveEntry

/** 用于在 lambda 中修改 state：进入目录时将 (名称, id) 压入浏览栈 */
internal fun pushBrowseEntry(browseStack: MutableState<List<Pair<String, String>>>, e: CloudDriveEntry) {
    // Assigning a new list, rather than mutating in place, changes the state value and triggers
    // recomposition. The stack holds id, not path.
    browseStack.value = browseStack.value + (e.name to e.id)
}
