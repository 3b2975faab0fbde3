/*
 * Supplies the fixed labels, titles and body text for the import buttons and for the fuzzy-match,
 * workload-gap and clear-data dialogs. It also holds FlightMechanicAppScreenContent, which builds
 * the repository and the ViewModel and hands them to FlightMechanicAppScreen. Functions with a
 * RowScope receiver can only be called inside a RowScope, such as a button's content lambda. The
 * others fit plain composable slots like a dialog title or text. None of the label functions read
 * or change any state.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.alsalin.FlightScheduler.persistence.AppStateRepository

@Composable
fun RowScope.ImportFromFlightMonitorButtonText() {
    // Only this import label is bold; the web and clipboard import labels use the default weight.
    Text(text = "从航班监控导入", fontWeight = FontWeight.Bold)
}

@Composable
fun RowScope.WebImportButtonText() {
    Text("网页导入")
}

@Composable
fun RowScope.ClipboardImportButtonText() {
    Text("剪贴板导入")
}

@Composable
fun RowScope.FuzzyMatchCancelButtonText() {
    // Cancel labels use onSurfaceVariant at 13sp so they stay visually weaker than the confirm
    // label beside them.
    Text(text = "取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/**
 * --- 模糊匹配选择弹窗 ---
 */
@Composable
fun FuzzyMatchDialogTitle() {
    Text("⚠️ 检测到匹配记录，请手动选择", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * Emits nothing, so a dialog whose confirmButton slot is filled with it shows no confirm button.
 */
@Composable
fun EmptyConfirmButton() {
    // 空的确认按钮
}

@Composable
fun FlightMechanicAppScreenContent() {
    // 创建并显示主屏幕 UI 组件
    // 1. 获取 Context (用于 Repository)
    val context = LocalContext.current
    // A new repository is built on every recomposition, but viewModel() calls the factory only
    // when this owner has no ViewModel yet, so later instances are never handed to it.
    val repository = AppStateRepository(context)

    // 2. 获取 ViewModel
    val viewModel: FlightMechanicViewModel = viewModel(
        factory = FlightMechanicViewModelFactory(repository)
    )

    // 3. 显示主界面
    FlightMechanicAppScreen(viewModel = viewModel)

}

/**
 * --- 智能安排工量差距弹窗 ---
 */
@Composable
fun WorkloadGapDialogTitle() {
    // Unlike the other dialog titles here, this one takes the theme's primary color and is 17.sp
    // rather than 18.sp.
    Text(
        text = "⚠️ 智能安排工量差距确认",
        color = MaterialTheme.colorScheme.primary,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun RowScope.WorkloadGapCancelButtonText() {
    Text(text = "取消 (保持相差1个)", fontSize = 13.sp)
}

@Composable
fun RowScope.WorkloadGapConfirmButtonText() {
    Text(text = "同意安排", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/**
 * --- 清空全部确认 ---
 */
@Composable
fun ClearAllDialogTitle() {
    Text("确认删除所有数据", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun ClearAllDialogText() {
    // The two \n characters leave a blank line between the warning and the note that follows it.
    Text("此操作将永久删除【所有页面】的任务数据（包括已安排、未安排和冲突任务）。\n\n注意：航班监控数据将保留。")
}

@Composable
fun RowScope.ClearAllConfirmButtonText() {
    Text(text = "确认删除", fontSize = 13.sp)
}

@Composable
fun RowScope.ClearAllCancelButtonText() {
    // Identical in style to ClearPendingCancelButtonText and FuzzyMatchCancelButtonText, so a
    // style change has to be repeated in each of them.
    Text(text = "取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/**
 * --- 局部清空确认 ---
 */
@Composable
fun ClearPendingDialogTitle() {
    Text("确认清空待安排列表", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun ClearPendingDialogText() {
    Text("此操作将删除当前页面的【待安排任务】以及【冲突任务】。\n\n【已安排结果】页面中的任务将保留。")
}

@Composable
fun RowScope.ClearPendingConfirmButtonText() {
    Text(text = "确认清空", fontSize = 13.sp)
}

@Composable
fun RowScope.ClearPendingCancelButtonText() {
    Text(text = "取消", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

@Composable
fun RowScope.SkipUpdateButtonText() {
    // Styled like the cancel labels, with onSurfaceVariant at 13.sp.
    Text(text = "暂不更新", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}
