/*
 * Shows a full-width outlined button that archives the given promotion through AdminApi, in a
 * coroutine tied to this composable. The caller owns the states that report the result. loading is
 * set for the length of the call, and a success writes message and increments refreshVersion. A
 * failure writes error through friendlyError.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ArchivePromotionAction(
    loading: MutableState<Boolean>,
    api: AdminApi,
    promotion: AdminPromotion,
    message: MutableState<String?>,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
) {
    // The scope is remembered across recompositions and is cancelled when the button leaves
    // composition, so the launched call does not outlive it.
    val scope = rememberCoroutineScope()
    OutlinedButton(
        onClick = {
            scope.launch {
                loading.value = true
                // runCatching turns any exception from the call into the failure branch, so the
                // line that clears loading is reached on both outcomes.
                runCatching { api.archivePromotion(promotion.id) }
                    .onSuccess {
                        message.value = "Акция завершена"
                        // Bumping the version makes the dashboard reload its data
                        refreshVersion.value += 1
                    }
                    .onFailure { error.value = friendlyError(it) }
                loading.value = false
            }
        },
        enabled = !loading.value,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) { Text("Завершить акцию") }
}
