package ru.quarivel.floordemo.site

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Account screen content: header, sign-in / registration / recovery form for guests,
// profile details and the catalog list for signed-in users.
@Composable private fun SharedAccountContent(onClose: () -> Unit, busy: MutableState<Boolean>, message: MutableState<String>, api: SharedSiteApi, scope: CoroutineScope, passwordRequirements: String, uriHandler: UriHandler, recovering: MutableState<Boolean>, registering: MutableState<Boolean>, name: MutableState<String>, email: MutableState<String>, password: MutableState<String>, confirmation: MutableState<String>, passwordRequirementsOpen: MutableState<Boolean>, verificationPending: MutableState<Boolean>, webAccount: MutableState<JSONObject?>, catalog: MutableState<JSONObject?>, query: MutableState<String>, editing: MutableState<JSONObject?>, archive: MutableState<JSONObject?>) = Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("Личный кабинет", style = MaterialTheme.typography.titleLarge)
        TextButton(onClick = onClose, enabled = !busy.value) { Text("Выйти") }
    }
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // A blank message takes no space, and clearing it hides the line.
    if (message.value.isNotBlank()) Text(message.value, modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFFF8200))
    // weight(1f) gives this column the height left under the header, so long content scrolls
    // instead of pushing the header off screen.
    Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        val profile = api.profile
    if (profile == null) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFFF8200).copy(alpha = 0.09f))
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Скидка 5%",
                    color = Color(0xFFFF8200),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    "Зарегистрируйтесь на сайте и получите скидку 5 процентов",
                    color = Color(0xFFFF8200),
                    style = MaterialTheme.typography.titleMedium
                )
                // Remembered per uriHandler so the same click lambda is kept across
                // recompositions.
                val openSiteRegistration = remember(uriHandler) {
                    { uriHandler.openUri("https://shop.example/register") }
                }
                TextButton(onClick = openSiteRegistration) {
                    Text("Зарегистрироваться")
                }
            }
        }
        if (recovering.value) Text("Введите почту аккаунта. В письме будет ссылка для установки нового пароля. После смены пароля вернитесь в приложение и войдите.")
        // The name field appears only while registering and never during recovery.
        if (registering.value && !recovering.value) OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Имя") })
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Почта") }, singleLine = true)
        if (recovering.value) {
            Button(onClick = remember(scope, api) { { sharedAccountScreenRun(scope, busy, message) { sharedAccountScreenAction1(api, email, message) } } }, enabled = !busy.value && email.value.isNotBlank()) { Text("Отправить") }
            // Clears the message so a recovery result does not stay on the sign-in form.
            TextButton({ recovering.value = false; message.value = "" }, enabled = !busy.value) { Text("Назад") }
        } else {
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            if (registering.value) Text(passwordRequirements, style = MaterialTheme.typography.bodySmall)
            if (registering.value) OutlinedTextField(confirmation.value, { confirmation.value = it }, Modifier.fillMaxWidth(), label = { Text("Повторите пароль") }, visualTransformation = PasswordVisualTransformation())
            // The remembered lambda is keyed only on scope and api. It still sends the current
            // input because it reads each MutableState's value at click time, not when the lambda
            // is created.
            Button(
                onClick = remember(scope, api) {
                    {
                        // The password policy is checked only when registering. A failing password
                        // opens the requirements view instead of sending a request, while sign-in
                        // sends whatever was typed.
                        if (registering.value && !AccountPasswordPolicy.isValid(password.value)) {
                            passwordRequirementsOpen.value = true
                        } else {
                            sharedAccountScreenRun(scope, busy, message) {
                                sharedAccountScreenAction2(
                                    api,
                                    registering,
                                    name,
                                    email,
                                    password,
                                    confirmation,
                                    message,
                                    verificationPending
                                )
                            }
                        }
                    }
                },
                enabled = !busy.value
            ) { Text(if (registering.value) "Зарегистрироваться" else "Войти") }
            OutlinedButton(
                onClick = remember(scope, api) {
                    {
                        sharedAccountScreenRun(scope, busy, message) {
                            sharedAccountScreenAction3(api, email, password, message, verificationPending)
                        }
                    }
                },
                enabled = !busy.value &&
                        email.value.isNotBlank() &&
                        password.value.isNotBlank()
            ) {
                Text(
                    if (verificationPending.value) {
                        "Отправить письмо ещё раз"
                    } else {
                        "Не пришло письмо подтверждения?"
                    }
                )
            }
            TextButton({ registering.value = !registering.value }, enabled = !busy.value) { Text(if (registering.value) "У меня уже есть аккаунт" else "Создать аккаунт покупателя") }
            // Switching to recovery leaves registration mode and clears both password fields, but
            // keeps the email so it can be reused for the reset request.
            TextButton(
                onClick = {
                    recovering.value = true
                    registering.value = false
                    password.value = ""
                    confirmation.value = ""
                    message.value = ""
                },
                enabled = !busy.value
            ) { Text("Забыли пароль?") }
        }
        // Ends the guest branch early, so the profile and catalog below are only reached when
        // api.profile is non-null and can be used without null checks.
        return@Column
    }
    // A role other than administrator or manager, including a missing one, is shown as a buyer.
    // The manager label depends on api.canEdit.
    Text("${profile.optString("name")} · ${profile.optString("email")}"); Text(when (profile.optString("role")) { "administrator" -> "Администратор"; "manager" -> if (api.canEdit) "Менеджер · редактирование" else "Менеджер · просмотр"; else -> "Покупатель" }); Text(api.catalogStatus)
        OutlinedButton(onClick = remember(scope, api) { { sharedAccountScreenRun(scope, busy, message) { sharedAccountScreenAction4(api, message) } } }, enabled = !busy.value) { Text("Выйти из аккаунта") }
    if (api.isStaff) {
            Button(
                onClick = remember(scope, api) {
                    {
                        sharedAccountScreenRun(scope, busy, message) {
                            sharedAccountScreenAction5(api, webAccount)
                        }
                    }
                },
                enabled = !busy.value
            ) {
            Text("Веб-кабинет")
        }
            Text("Готовые схемы, дизайны клиентов, склад, акции, фотографии, история и доступные вашей роли настройки.", style = MaterialTheme.typography.bodySmall)
            Button(onClick = remember(scope, api) { { sharedAccountScreenRun(scope, busy, message) { sharedAccountScreenAction6(api, catalog, message) } } }, enabled = !busy.value) { Text("Каталог") }
            // The list appears only after the catalog button has loaded data into catalog.
            val catalogData = catalog.value
            if (catalogData != null) {
            if (!api.canEdit) Text("Доступ только для просмотра, как на сайте")
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") })
            // An empty JSONObject in editing stands for a new product, while tapping a card puts
            // the existing item there.
            if (api.canEdit) OutlinedButton(onClick = { editing.value = JSONObject() }, enabled = !busy.value) { Text("Добавить") }
            // The catalog response must hold a "data" array; getJSONArray throws when it is
            // missing or of another type.
            val products = catalogData.getJSONArray("data")
        for (i in 0 until products.length()) {
                val item = products.getJSONObject(i)
                // Blank query shows every item. Otherwise the title must contain the query,
                // ignoring case, so an item with no title (optString gives "") is hidden by any
                // non-blank query.
                if (query.value.isNotBlank() && !item.optString("title").contains(query.value, true)) continue
                OutlinedCard(Modifier.fillMaxWidth().clickable(enabled = !busy.value) { editing.value = item }) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
    val image = item.optString("image")
    SharedSiteImage(image, Modifier.fillMaxWidth().height(100.dp))
                        // A missing "active" flag counts as active, so only an explicit false
                        // marks the item as hidden.
                        Text(item.getString("title")); Text("${item.optDouble("base_price")} ₽ · ${item.optInt("pieces_per_pack")} шт./уп."); if (!item.optBoolean("active", true)) Text("Скрыт из каталога")
                        // Only active items can be archived, and only when the account can edit.
                        if (api.canEdit && item.optBoolean("active", true)) TextButton({ archive.value = item }, enabled = !busy.value) { Text("В архив") }
    }
                }
            }
            }
    }
    TextButton(onClick = remember(scope, api) { { sharedAccountScreenRun(scope, busy, message) { sharedAccountScreenAction7(api, catalog, message) } } }, enabled = !busy.value) { Text("Выйти") }
    }
    }
