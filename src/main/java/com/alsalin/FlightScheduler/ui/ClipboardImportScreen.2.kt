package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val clipboardImportTitleText: @Composable () -> Unit = {
    Text("从剪贴板导入任务", fontSize = 16.sp)
}

/**
 * Unlike the other icons here, this one has no Text beside it, so its description is what screen
 * readers announce.
 */
internal val clipboardImportBackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "返回")
}

internal val importSelectedButton: @Composable RowScope.() -> Unit = {
    Text("导入选中", fontSize = 12.sp)
}

internal val pasteClipboardContentText: @Composable () -> Unit = {
    Text("粘贴剪贴板内容")
}

internal val pasteFromClipboardButton: @Composable RowScope.() -> Unit = {
    Text("从剪贴板粘贴")
}

internal val recognizeTasksButton: @Composable RowScope.() -> Unit = {
    Text("识别任务")
}
