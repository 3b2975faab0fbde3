/*
 * Holds the labels and section rows for a mechanic assignment dialog as composable lambdas kept in
 * one object. Each lambda is created once, when the object is first initialized, so every caller
 * gets the same instance on each recomposition instead of building a new lambda. Button labels use
 * a RowScope receiver, and section rows use a LazyItemScope receiver.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * MechanicAssignmentDialogSingletons
 * 静态组件 Lambda 提取管理
 */
object MechanicAssignmentDialogSingletons {
    @kotlin.jvm.JvmField
    val forceAssignAndDispatchText: @Composable RowScope.() -> kotlin.Unit = {
                                Text("强制安排并MRO派工", fontSize = 12.sp)
                            }

    @kotlin.jvm.JvmField
    val forceAssignText: @Composable RowScope.() -> kotlin.Unit = { Text("强制安排", fontSize = 12.sp) }

    /**
     * The four assign labels differ only in text, and all use 12.sp with normal weight.
     */
    @kotlin.jvm.JvmField
    val assignAndDispatchText: @Composable RowScope.() -> kotlin.Unit = {
                                Text("安排并MRO派工", fontSize = 12.sp)
                            }

    @kotlin.jvm.JvmField
    val assignText: @Composable RowScope.() -> kotlin.Unit = { Text("安排", fontSize = 12.sp) }

    /**
     * Cancel and the edit-details label are bold, which sets them apart from the four assign
     * labels.
     */
    @kotlin.jvm.JvmField
    val cancelText: @Composable RowScope.() -> kotlin.Unit = {
                        Text(
                            "取消",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold // 取消按钮加粗
                        )
                    }

    @kotlin.jvm.JvmField
    val editDetailsText: @Composable RowScope.() -> kotlin.Unit = {
                        Text(
                            "编辑详情",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold // 为编辑按钮增加加粗效果
                        )
                    }

    /**
     * The colour is read from MaterialTheme when composed, so it follows the current theme, with
     * alpha 0.5f halving its opacity.
     */
    @kotlin.jvm.JvmField
    val pickUpSectionDivider: @Composable LazyItemScope.() -> kotlin.Unit =
        {
            // 视觉隔离线
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme
                    .outlineVariant.copy(alpha = 0.5f)
            )
        }

    /**
     * The header says pick-up tasks created here do not count toward workload; it uses 13.sp,
     * larger than the button labels.
     */
    @kotlin.jvm.JvmField
    val pickUpSectionHeader: @Composable LazyItemScope.() -> kotlin.Unit =
        {
            Text(
                text = "创建接飞机任务 (不计工量):",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(
                    top = 4.dp
                )
            )
        }

    /**
     * Same content as pickUpSectionDivider but a separate field, so editing one leaves the other
     * unchanged.
     */
    @kotlin.jvm.JvmField
    val sendOffSectionDivider: @Composable LazyItemScope.() -> kotlin.Unit =
        {
            // 视觉隔离线
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme
                    .outlineVariant.copy(alpha = 0.5f)
            )
        }

    /**
     * This matches the pick-up header in size, weight and padding, and differs only in naming
     * send-off tasks.
     */
    @kotlin.jvm.JvmField
    val sendOffSectionHeader: @Composable LazyItemScope.() -> kotlin.Unit =
        {
            Text(
                text = "创建送飞机任务 (不计工量):",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(
                    top = 4.dp
                )
            )
        }
}
