/*
 * Shows the save button for a promotion, calling create or update on AdminApi depending on isNew,
 * inside a coroutine bound to this composable. The caller's states report back: loading covers the
 * request, a success sets message and increments refreshVersion, and a failure writes error
 * through friendlyError.
 */
package ru.quarivel.floordemo.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.SavePromotionAction(
    loading: MutableState<Boolean>,
    isNew: Boolean,
    api: AdminApi,
    promotion: AdminPromotion,
    message: MutableState<String?>,
    refreshVersion: MutableState<Int>,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    Button(
        onClick = {
            scope.launch {
                loading.value = true
                // When isNew is true the whole promotion goes to createPromotion, otherwise to
                // updatePromotion. An exception from either call is captured here rather than
                // escaping the coroutine.
                runCatching { if (isNew) api.createPromotion(promotion) else api.updatePromotion(promotion) }
                    .onSuccess {
                        message.value = "Акция сохранена"
                        // Bumping the version makes the dashboard reload its data
                        refreshVersion.value += 1
                    }
                    .onFailure { error.value = friendlyError(it) }
                // This runs after both the success and failure branches, so the button becomes
                // enabled again whatever the outcome.
                loading.value = false
            }
        },
        enabled = !loading.value,
        shape = RoundedCornerShape(8.dp),
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { Text("Сохранить акцию", fontWeight = FontWeight.SemiBold) }
}
