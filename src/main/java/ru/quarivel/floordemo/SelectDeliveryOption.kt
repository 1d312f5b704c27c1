/*
 * Click handler that selects a delivery option, clears keyboard focus and, after a 120 ms delay,
 * scrolls the list to the item that follows the options.
 */
package ru.quarivel.floordemo

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.quarivel.floordemo.model.DeliveryOption

class SelectDeliveryOption(
    private val option: DeliveryOption,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val selectedState: MutableState<DeliveryOption?>,
    private val errorState: MutableState<String?>,
    private val optionsState: MutableState<List<DeliveryOption>>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        selectedState.value = option
        focusManager.clearFocus()
        // Index of the summary item: two leading items, the optional error item, then the options.
        val scrollIndex = 2 + (if (errorState.value != null) 1 else 0) + optionsState.value.size
        // The index is computed before launching, so it reflects the state at click time.
        scope.launch {
            delay(120)
            listState.animateScrollToItem(scrollIndex)
        }
    }
}
