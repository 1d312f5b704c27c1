package ru.quarivel.floordemo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.quarivel.geometryeditor.dismissKeyboardOnEmptyTap

// Root content: the dark theme flag survives configuration changes and is toggled from the app.
internal val lambda_811843331: @Composable () -> Unit = {
    var darkTheme by rememberSaveable { mutableStateOf(true) }
    AkroTheme(darkTheme) {
        // The background is taken from the theme's color scheme, so it changes together with the
        // darkTheme flag passed to AkroTheme. dismissKeyboardOnEmptyTap is applied to this root,
        // full-size Surface, so it spans the whole content area rather than a single screen.
        Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnEmptyTap(), color = MaterialTheme.colorScheme.background) {
            // The toggle writes the saveable state, which recomposes this block and rebuilds
            // AkroTheme with the new flag. AkroFloorApp receives both the current value and the
            // callback that flips it.
            AkroFloorApp(darkTheme, { darkTheme = !darkTheme })
        }
    }
}
internal val lambda_473753003: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandMark()
        Spacer(modifier = Modifier.width(6.dp))
        // maxLines = 1 keeps the name on a single line beside the mark instead of letting it wrap
        // inside the row.
        Text(text = "Floorex", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
    }
}
internal val lambda_1346729315: @Composable RowScope.() -> Unit = {
    Text(text = "Кабинет", color = AkroAccent)
}
/**
 * The line break splits the label into exactly two lines, and maxLines = 2 allows exactly those.
 * Lengthening either line makes it wrap, and the third line is cut off.
 */
internal val lambda_745900652: @Composable RowScope.() -> Unit = {
    Text(text = "Обратный\nзвонок", color = AkroAccent, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.labelMedium)
}
internal val lambda_1793331679: @Composable RowScope.() -> Unit = {
    Text(text = "← Назад")
}
internal val lambda_1128322296: @Composable () -> Unit = {
    Text(text = "Имя")
}
internal val lambda_793462223: @Composable () -> Unit = {
    Text(text = "Телефон")
}
internal val lambda_1162765694: @Composable () -> Unit = {
    Text(text = "+7 ")
}
internal val lambda_1575571862: @Composable RowScope.() -> Unit = {
    Text(text = "Личный кабинет · вход / регистрация", color = AkroAccent)
}
internal val lambda_67608061: @Composable RowScope.() -> Unit = {
    WelcomeCalculatorGlyph()
    Spacer(modifier = Modifier.width(11.dp))
    Text(text = "Начать расчёт", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
}
/**
 * Step numbers are passed as literal strings here and in the other step titles, so inserting or
 * renumbering a step means editing each title by hand.
 */
internal val lambda_738878974: @Composable LazyItemScope.() -> Unit = {
    StepTitle("1", "Выберите помещение")
    Text(text = "Сначала укажите, где будет использоваться покрытие. Мы предложим подходящие варианты по назначению помещения.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
internal val lambda_845151105: @Composable ColumnScope.() -> Unit = {
    Text(text = "Выбор помещения влияет только на рекомендации. Весь ассортимент останется доступным.", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
internal val lambda_681008757: @Composable LazyItemScope.() -> Unit = {
    StepTitle("2", "Размер и форма помещения")
    Text(text = "Выберите удобный способ. Для сложного помещения нарисуйте контур — калькулятор учтёт выступы, вырезы и отдельные зоны дизайна.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
internal val lambda_281922170: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить форму и зоны", fontWeight = FontWeight.Bold)
}
internal val lambda_1132066896: @Composable RowScope.() -> Unit = {
    Text(text = "Сбросить фильтры", color = AkroAccent)
}
internal val lambda_2083208444: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Выбор зоны — на предпросмотре", fontWeight = FontWeight.Bold)
    Text(text = "Нажмите нужный участок прямо на плане ниже. Выбранная зона подсветится, и все изменения раскладки и цвета будут применяться только к ней.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
internal val lambda_2122636152: @Composable RowScope.() -> Unit = {
    Text(text = "Убрать")
}
internal val lambda_1260984950: @Composable RowScope.() -> Unit = {
    Text(text = "+ Добавить ещё один цвет")
}
internal val lambda_606736888: @Composable LazyItemScope.() -> Unit = {
    StepTitle("5", "Расчёт")
    Text(text = "Проверьте итог. Запас на подрезку меняется здесь и сразу пересчитывает количество плитки и стоимость.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
/**
 * This is the Unicode minus sign, not an ASCII hyphen, so a text search for "-" will not find this
 * label.
 */
internal val lambda_988626025: @Composable RowScope.() -> Unit = {
    Text(text = "−")
}
internal val lambda_1652999342: @Composable RowScope.() -> Unit = {
    Text(text = "+")
}
internal val lambda_136809202: @Composable RowScope.() -> Unit = {
    Text(text = "Рассчитать доставку и оставить заявку", fontWeight = FontWeight.Bold)
}
internal val lambda_1736247607: @Composable RowScope.() -> Unit = {
    Text(text = "Поделиться расчётом", fontWeight = FontWeight.SemiBold)
}
/**
 * A list item holding only a 6 dp spacer. It adds fixed space at its position, on top of any
 * spacing the list itself applies.
 */
internal val lambda_1655024886: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
}
internal val lambda_452562087: @Composable RowScope.() -> Unit = {
    Text(text = "Продолжить", fontWeight = FontWeight.Bold)
}
/**
 * Text colors in this card are fixed values rather than colors from the scheme, so they stay the
 * same when the dark theme is toggled.
 */
internal val lambda_1183984521: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        Text(text = "МОДУЛЬНЫЕ НАПОЛЬНЫЕ ПОКРЫТИЯ", color = AkroAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        Text(text = "Рассчитайте покрытие Floorex под ключ", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // This color is a constant given as a Long and, like Color.White above, does not follow
        // the theme.
        Text(
            text = "Узнайте количество плитки, стоимость покрытия и доставки, создайте дизайн и примерьте его в помещении.",
            color = Color(4292335575)
        )
    }
}
/**
 * The 5 here is a literal, as is the "5" in the calculation step title. Nothing in code ties them
 * together, so a change to one does not reach the other.
 */
internal val lambda_330419009: @Composable LazyItemScope.() -> Unit = {
    WizardProgress(5)
}
internal val lambda_482453690: @Composable () -> Unit = {
    Text(text = "Город назначения")
}
internal val lambda_965067137: @Composable RowScope.() -> Unit = {
    Text(text = "Поделиться расчётом")
}
/**
 * The name, phone and "+7 " labels here repeat the earlier set as separate values, so a text
 * change must be made in both places. The trailing space in "+7 " is part of the text.
 */
internal val lambda_1061818688: @Composable () -> Unit = {
    Text(text = "Ваше имя")
}
internal val lambda_422136599: @Composable () -> Unit = {
    Text(text = "Телефон")
}
internal val lambda_267082694: @Composable () -> Unit = {
    Text(text = "+7 ")
}
internal val lambda_594083528: @Composable () -> Unit = {
    Text(text = "Комментарий")
}
internal val lambda_1703733357: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Стоимость доставки может измениться после уточнения упаковки, адресной доставки и дополнительных услуг.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
internal val lambda_1296029235: @Composable RowScope.() -> Unit = {
    Text(text = "Разрешить камеру")
}
internal val lambda_1065466165: @Composable RowScope.() -> Unit = {
    Text(text = "Использовать фотографию")
}
internal val lambda_874600746: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть фото")
}
internal val lambda_1163687421: @Composable RowScope.() -> Unit = {
    Text(text = "Настройки", fontWeight = FontWeight.Bold)
}
internal val lambda_1713656090: @Composable RowScope.() -> Unit = {
    Text(text = "Примерить", fontWeight = FontWeight.Bold)
}
internal val lambda_2026777530: @Composable RowScope.() -> Unit = {
    Text(text = "Скрыть")
}
internal val lambda_1132996565: @Composable RowScope.() -> Unit = {
    Text(text = "Использовать эти размеры в расчёте")
}
internal val lambda_1626581087: @Composable RowScope.() -> Unit = {
    Text(text = "Сбросить")
}
internal val lambda_1564404822: @Composable RowScope.() -> Unit = {
    Text(text = "По фото")
}
internal val lambda_126265134: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть камеру", fontWeight = FontWeight.Bold)
}
internal val lambda_1113665516: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать фотографию")
}
internal val lambda_1587221624: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
}
internal val lambda_1184872286: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить")
}
internal val lambda_2081546322: @Composable RowScope.() -> Unit = {
    Text(text = "Убрать")
}
internal val lambda_1150792251: @Composable RowScope.() -> Unit = {
    Text(text = "Камера", fontWeight = FontWeight.Bold)
}
internal val lambda_802304125: @Composable RowScope.() -> Unit = {
    Text(text = "Галерея")
}
internal val lambda_555558904: @Composable RowScope.() -> Unit = {
    Text(text = "Сброс")
}
internal val lambda_459179980: @Composable RowScope.() -> Unit = {
    Text(text = "+ Выступ")
}
internal val lambda_514497315: @Composable RowScope.() -> Unit = {
    Text(text = "+ Вырез")
}
internal val lambda_485304074: @Composable () -> Unit = {
    Text(text = "✕", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
