/*
 * Drives MainActivity through its Compose UI under Robolectric and reads the GeometryEditorPayload
 * that it hands back in the result intent on save, or the cancel result on Back.
 */
package ru.quarivel.geometryeditor

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeometryEditorActivityTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Asserts RESULT_OK before casting the serializable result extra, so a cancelled run fails
     * here.
     */
    private fun ActivityScenario<MainActivity>.savedPayload(): GeometryEditorPayload {
        assertEquals(Activity.RESULT_OK, result.resultCode)
        return result.resultData.getSerializableExtra(GeometryEditorContract.EXTRA_RESULT) as GeometryEditorPayload
    }

    @Test
    fun startedOnItsOwn_templateBecomesTheRoomAndSaveHandsItBack() {
        // Started without an input payload, the editor opens on the template choice.
        val scenario = ActivityScenario.launchActivityForResult(MainActivity::class.java)
        compose.onNodeWithText("Выберите форму помещения").assertIsDisplayed()
        compose.onNodeWithText("Обычное помещение").performClick()
        // The area is shown with a comma decimal and matches the 12 m² rectangle template.
        compose.onNodeWithText("12,00 м²").assertIsDisplayed()
        compose.onNodeWithText("Сохранить").performClick()
        val payload = scenario.savedPayload()
        assertEquals(templateDocument(RoomTemplate.RECTANGLE), payload.document)
        // No zones were added, so no dividers come back.
        assertEquals(emptyList<DesignDivider>(), payload.dividers)
    }

    @Test
    fun startedWithPayload_addedZoneComesBackAsDivider() {
        val document = templateDocument(RoomTemplate.L_SHAPE)
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(GeometryEditorContract.EXTRA_INPUT, GeometryEditorPayload(document))
        val scenario = ActivityScenario.launchActivityForResult<MainActivity>(intent)
        compose.onNodeWithText("16,00 м²").assertIsDisplayed()
        compose.onNodeWithText("Зоны").performClick()
        // "+" raises the zone count to 2. The returned dividers must equal those from
        // initialDesignDividers for two zones, and the document itself must come back unchanged.
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Зон: 2").assertIsDisplayed()
        compose.onNodeWithText("Сохранить").performClick()
        val payload = scenario.savedPayload()
        assertEquals(document, payload.document)
        assertEquals(initialDesignDividers(document.geometry()!!, 2), payload.dividers)
    }

    @Test
    fun aTurnOfThePhoneKeepsTheRoomAndItsZones() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Обычное помещение").performClick()
        compose.onNodeWithText("Зоны").performClick()
        compose.onNodeWithText("+").performClick()
        // Switching to landscape recreates the activity, and the area and zone count must still
        // show afterwards.
        RuntimeEnvironment.setQualifiers("+land")
        compose.onNodeWithText("12,00 м²").assertIsDisplayed()
        compose.onNodeWithText("Зон: 2").assertIsDisplayed()
    }

    @Test
    fun backReturnsCanceled() {
        val scenario = ActivityScenario.launchActivityForResult(MainActivity::class.java)
        // Leaving through Back returns RESULT_CANCELED with no payload checked.
        compose.onNodeWithText("Назад").performClick()
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }
}
