/*
 * Waits 120 ms, then animates the given list so item 3 scrolls into view.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

class DelayedScrollToAreaInput(
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        delay(120)
        listState.animateScrollToItem(3)
    }
}
