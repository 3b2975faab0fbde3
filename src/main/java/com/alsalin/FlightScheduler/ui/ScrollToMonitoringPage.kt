/*
 * Animates the pager to zero-based page 3, suspending until the scroll ends.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToMonitoringPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(3)
}
