/*
 * Provides the app's root composable and a set of fixed composable lambdas that supply text and
 * small layouts for buttons, field labels, list items and wizard step headers. Each lambda is a
 * top-level val whose receiver matches the slot it fills. RowScope is used for button content,
 * LazyItemScope for lazy-list items, ColumnScope for column children, and no receiver for
 * text-field labels and prefixes, so callers can pass them straight into those slots. The only
 * state here is the saveable dark-theme flag in appRootContent, which it passes to AkroTheme and,
 * with a toggle lambda, to AkroFloorApp. Colors that come from MaterialTheme follow the active
 * theme, while AkroAccent and Color.White do not.
 */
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
internal val appRootContent: @Composable () -> Unit = {
    var darkTheme by rememberSaveable { mutableStateOf(true) }
    AkroTheme(darkTheme) {
        // The background comes from the current color scheme, so it changes when the flag flips.
        // dismissKeyboardOnEmptyTap is chained after fillMaxSize, so it applies to the whole
        // screen area.
        Surface(modifier = Modifier.fillMaxSize().dismissKeyboardOnEmptyTap(), color = MaterialTheme.colorScheme.background) {
            // The arguments are positional, current flag first and toggle second. The toggle
            // writes the saveable state, which recomposes AkroTheme with the new value.
            AkroFloorApp(darkTheme, { darkTheme = !darkTheme })
        }
    }
}
/**
 * Lays out the brand mark, a 6dp gap and the bold name in one vertically centered row.
 */
internal val brandTitle: @Composable () -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BrandMark()
        Spacer(modifier = Modifier.width(6.dp))
        // maxLines = 1 with the default clip overflow means a narrow width cuts the name instead
        // of wrapping it.
        Text(text = "Floorex", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
    }
}
/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this can be passed
 * directly as a button's content.
 */
internal val cabinetButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Кабинет", color = AkroAccent)
}
/**
 * The explicit newline together with maxLines = 2 gives a fixed two-line, centered label.
 */
internal val callbackButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Обратный\nзвонок", color = AkroAccent, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2, style = MaterialTheme.typography.labelMedium)
}
internal val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "← Назад")
}
/**
 * No receiver, so it fits the label slot of a text field. The same applies to the other label and
 * prefix vals below.
 */
internal val callbackNameLabel: @Composable () -> Unit = {
    Text(text = "Имя")
}
internal val callbackPhoneLabel: @Composable () -> Unit = {
    Text(text = "Телефон")
}
/**
 * The trailing space separates the country prefix from the typed digits. orderPhonePrefix further
 * down holds the same text as a separate val.
 */
internal val callbackPhonePrefix: @Composable () -> Unit = {
    Text(text = "+7 ")
}
internal val accountButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Личный кабинет · вход / регистрация", color = AkroAccent)
}
/**
 * Places the calculator glyph, an 11dp gap and the heaviest-weight title in the button row.
 */
internal val startCalculationButtonContent: @Composable RowScope.() -> Unit = {
    WelcomeCalculatorGlyph()
    Spacer(modifier = Modifier.width(11.dp))
    Text(text = "Начать расчёт", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
}
/**
 * The step number is passed to StepTitle as a string. The description below it uses the theme's
 * variant color so it reads as secondary.
 */
internal val roomStepHeader: @Composable LazyItemScope.() -> Unit = {
    StepTitle("1", "Выберите помещение")
    Text(text = "Сначала укажите, где будет использоваться покрытие. Мы предложим подходящие варианты по назначению помещения.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
/**
 * The 12dp padding lives on the Text itself, because a ColumnScope lambda does not pad its
 * container. The hint says the room choice changes only recommendations and not the available
 * range.
 */
internal val roomChoiceHint: @Composable ColumnScope.() -> Unit = {
    Text(text = "Выбор помещения влияет только на рекомендации. Весь ассортимент останется доступным.", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
/**
 * Step "2" header. Its text tells the user that a drawn outline lets the calculator account for
 * protrusions, cutouts and separate design zones.
 */
internal val sizeStepHeader: @Composable LazyItemScope.() -> Unit = {
    StepTitle("2", "Размер и форма помещения")
    Text(text = "Выберите удобный способ. Для сложного помещения нарисуйте контур — калькулятор учтёт выступы, вырезы и отдельные зоны дизайна.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
internal val editShapeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Изменить форму и зоны", fontWeight = FontWeight.Bold)
}
internal val resetFiltersButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сбросить фильтры", color = AkroAccent)
}
/**
 * Two stacked texts for one lazy item. They explain that zone selection happens by tapping the
 * plan preview, and that layout and color edits then apply only to the chosen zone.
 */
internal val zonePickHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Выбор зоны — на предпросмотре", fontWeight = FontWeight.Bold)
    Text(text = "Нажмите нужный участок прямо на плане ниже. Выбранная зона подсветится, и все изменения раскладки и цвета будут применяться только к ней.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
internal val removeColorButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Убрать")
}
internal val addColorButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Добавить ещё один цвет")
}
/**
 * Step "5" header for the calculation summary.
 */
internal val quoteStepHeader: @Composable LazyItemScope.() -> Unit = {
    StepTitle("5", "Расчёт")
    Text(text = "Проверьте итог. Запас на подрезку меняется здесь и сразу пересчитывает количество плитки и стоимость.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
/**
 * The label uses the minus sign character, not a hyphen, so it matches the width of the plus
 * label.
 */
internal val minusButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "−")
}
internal val plusButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+")
}
internal val deliveryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Рассчитать доставку и оставить заявку", fontWeight = FontWeight.Bold)
}
internal val shareQuoteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Поделиться расчётом", fontWeight = FontWeight.SemiBold)
}
/**
 * Adds a 6dp vertical gap as its own lazy-list item instead of spacing on a neighbouring item.
 */
internal val listGapItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
}
internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Продолжить", fontWeight = FontWeight.Bold)
}
/**
 * Nested Column with 18dp padding, 7dp spacing and start alignment.
 */
internal val welcomeHeroText: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
        Text(text = "МОДУЛЬНЫЕ НАПОЛЬНЫЕ ПОКРЫТИЯ", color = AkroAccent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        // Color.White is fixed, so this title does not change with the dark-theme flag.
        Text(text = "Рассчитайте покрытие Floorex под ключ", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // Also a fixed color not taken from the color scheme, so it stays the same in both themes.
        Text(
            text = "Узнайте количество плитки, стоимость покрытия и доставки, создайте дизайн и примерьте его в помещении.",
            color = Color(4292335575)
        )
    }
}
/**
 * Passes a constant to WizardProgress; the value is not derived from any state here.
 */
internal val tryOnWizardProgress: @Composable LazyItemScope.() -> Unit = {
    WizardProgress(5)
}
internal val destinationCityLabel: @Composable () -> Unit = {
    Text(text = "Город назначения")
}
/**
 * Same text as shareQuoteButtonLabel but without the SemiBold weight.
 */
internal val deliveryShareButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Поделиться расчётом")
}
internal val orderNameLabel: @Composable () -> Unit = {
    Text(text = "Ваше имя")
}
internal val orderPhoneLabel: @Composable () -> Unit = {
    Text(text = "Телефон")
}
internal val orderPhonePrefix: @Composable () -> Unit = {
    Text(text = "+7 ")
}
internal val orderCommentLabel: @Composable () -> Unit = {
    Text(text = "Комментарий")
}
/**
 * Small, muted note warning that the delivery cost may change once packaging, address delivery and
 * extra services are clarified.
 */
internal val deliveryCostNote: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Стоимость доставки может измениться после уточнения упаковки, адресной доставки и дополнительных услуг.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
internal val allowCameraButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Разрешить камеру")
}
internal val usePhotoButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Использовать фотографию")
}
internal val openPhotoButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть фото")
}
internal val settingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Настройки", fontWeight = FontWeight.Bold)
}
internal val tryOnButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Примерить", fontWeight = FontWeight.Bold)
}
internal val hideButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Скрыть")
}
/**
 * Label for the action that carries the measured dimensions into the calculation.
 */
internal val useMeasurementButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Использовать эти размеры в расчёте")
}
internal val resetButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сбросить")
}
internal val byPhotoButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "По фото")
}
internal val openCameraButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть камеру", fontWeight = FontWeight.Bold)
}
internal val choosePhotoButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Выбрать фотографию")
}
internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
}
internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Очистить")
}
/**
 * Same text as removeColorButtonLabel, kept as a separate val.
 */
internal val discardShotButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Убрать")
}
internal val cameraButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Камера", fontWeight = FontWeight.Bold)
}
internal val galleryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Галерея")
}
/**
 * Short reset label, distinct from resetButtonLabel's longer text.
 */
internal val resetCornersButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сброс")
}
internal val addProtrusionButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Выступ")
}
/**
 * Pairs with addProtrusionButtonLabel; the two differ only in their text.
 */
internal val addCutoutButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Вырез")
}
/**
 * Unlike the other button labels it has no RowScope receiver, so it fits slots that take a plain
 * composable.
 */
internal val closeButtonLabel: @Composable () -> Unit = {
    Text(text = "✕", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
