package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val exportButtonText: @Composable RowScope.() -> Unit = {
    Text("📊 导出排班对比报告", fontSize = 11.sp)
}

/**
 * The RowScope receiver matches a Button content slot. The icon's description is null because the
 * Text beside it already labels the button for screen readers.
 */
internal val mroAssignButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Send, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("MRO派工", fontSize = 12.sp)
}

internal val mroRevokeButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("MRO撤回", fontSize = 12.sp)
}

/**
 * Shares the DeleteSweep icon with mroRevokeButton, so only the label tells these two revoke
 * actions apart.
 */
internal val assignmentRevokeButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("安排撤回", fontSize = 12.sp)
}

/**
 * Copy-style icons are 16 dp, against 18 dp for the action buttons above.
 */
internal val copyButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("复制", fontSize = 12.sp)
}

internal val beforeTransferButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FileCopy, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("转航前", fontSize = 12.sp)
}
