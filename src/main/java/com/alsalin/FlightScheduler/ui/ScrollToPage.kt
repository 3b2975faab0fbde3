/*
 * Animates the given pager to pageIndex, suspending the caller until the animation ends.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pagerState: PagerState, pageIndex: Int) {
    pagerState.animateScrollToPage(pageIndex)
}
