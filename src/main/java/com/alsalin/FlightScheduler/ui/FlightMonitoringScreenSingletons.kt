/*
 * Holds fixed composable lambdas as fields of one Kotlin object, so each is built once when the
 * object is first used, and callers pass the same instance on every recomposition. Each lambda
 * shows only constant Chinese labels, icons or nothing, and captures no caller state. The ones
 * with a RowScope receiver match the content slot of Material3 buttons. The plain ones fit slots
 * such as placeholders, titles and trailing icons. Colors read from MaterialTheme are looked up
 * when the lambda composes, so theme changes still apply to the shared instances.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * FlightMonitoringScreen.kt 中的 Composable 单例缓存
 * 
 * 作用：将不捕获外部状态的 lambda 提取为单例，避免每次重组时创建新对象
 */
@Suppress("unused")
object FlightMonitoringScreenSingletons {
    // ============ 空内容占位符 ============
    internal val emptyContent: @Composable () -> Unit = {}

    // ============ 文本内容单例 ============
    /**
     * 刷新按钮内容
     */
    internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("刷新", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * 停止按钮文本
     */
    internal val stopButtonText: @Composable RowScope.() -> Unit = {
        Text("停止", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * 查看网页按钮文本
     */
    internal val viewWebPageText: @Composable RowScope.() -> Unit = {
        Text("查看网页", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * 设置按钮文本
     */
    internal val settingsText: @Composable RowScope.() -> Unit = {
        Text("设置", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    // ============ 提示文本 ============
    /**
     * 选择航班提示文本
     */
    internal val selectFlightHint: @Composable () -> Unit = {
        Text("选择订阅监控落地的航班", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * 搜索栏占位符
     */
    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("搜索飞机号/航班号/机位", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), fontSize = 13.sp)
    }

    /**
     * 搜索框清空按钮
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "清空", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // ============ 按钮文本 ============
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消", fontWeight = FontWeight.Bold)
    }

    /**
     * No font size or weight is set, so the label takes the text style provided by the enclosing
     * button, while cancelText is forced bold.
     */
    internal val confirmText: @Composable RowScope.() -> Unit = {
        Text("确认")
    }

    // ============ 空占位 ============
    internal val emptyConfirmButton: @Composable () -> Unit = {}
    /**
     * Draws nothing, like emptyContent and emptyConfirmButton. It is a separate lambda object, so
     * reference checks against those fields will not match it.
     */
    internal val placeholderContent2: @Composable () -> Unit = {}

    // ============ 模拟按钮文本 ============
    internal val virtualFlightText: @Composable RowScope.() -> Unit = {
        Text("虚拟航班")
    }

    /**
     * These debug-style labels set no style of their own, so their size and weight come from the
     * enclosing button, not the 13.sp bold used by the main action labels.
     */
    internal val virtualChangeText: @Composable RowScope.() -> Unit = {
        Text("虚拟变更")
    }

    internal val simulateRemoveText: @Composable RowScope.() -> Unit = {
        Text("模拟移除")
    }

    /**
     * Only the label lives here; what the button does comes from the caller's onClick, which keeps
     * this lambda free of state.
     */
    internal val invalidCredentialText: @Composable RowScope.() -> Unit = {
        Text("失效凭证")
    }

    internal val simulateConflictText: @Composable RowScope.() -> Unit = {
        Text("模拟冲突")
    }

    // ============ 对比报告相关 ============
    internal val compareReportText: @Composable RowScope.() -> Unit = {
        Text("对比报告")
    }

    /**
     * Uses 12.sp, one step smaller than the 13.sp action labels, and inherits the weight.
     */
    internal val clearRecordsText: @Composable RowScope.() -> Unit = {
        Text("清除记录", fontSize = 12.sp)
    }

    // ============ 安排按钮文本 ============
    internal val goArrangeText: @Composable RowScope.() -> Unit = {
        Text("去安排", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    // ============ 加载状态 ============
    internal val loadingRow: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Space comes from end padding on the indicator rather than a Spacer. No size is
            // given, so the indicator keeps its default Material size.
            CircularProgressIndicator(modifier = Modifier.padding(end = 16.dp))
            // Nothing here decides visibility. The caller chooses when to place this row, for
            // example while a fetch is running.
            Text("正在拉取最新数据...")
        }
    }

    // ============ 占位符 lambdas ============
    internal val placeholderContent3: @Composable () -> Unit = {}

    // ============ 标题和关闭按钮 ============
    internal val searchResultsTitle: @Composable () -> Unit = {
        Text("搜索结果", fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Uses 13.sp like the main action labels but is not bold, so it looks lighter than refresh or
     * stop.
     */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text("关闭", fontSize = 13.sp)
    }
}
