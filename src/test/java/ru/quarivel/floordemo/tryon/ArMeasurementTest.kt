/*
 * Checks that arMeasurement turns ARCore anchor poses into room width, length and area, and that
 * withArMeasurement copies them into a FloorRequest.
 */
package ru.quarivel.floordemo.tryon

import com.google.ar.core.Pose
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.quarivel.floordemo.arMeasurement
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.withArMeasurement

class ArMeasurementTest {
    @Test
    fun anchorPosesGiveWidthLengthAndAreaForTheRequest() {
        // Width runs along x and length along z. The third corner's 0.01 m height would make its
        // side about 4.50001 m, so the exact 4.5 shows that height is ignored.
        val corners = listOf(Pose.makeTranslation(0f, 0f, 0f), Pose.makeTranslation(3f, 0f, 0f), Pose.makeTranslation(3f, 0.01f, 4.5f))
        // Two corners are too few, so the result is null.
        assertNull(arMeasurement(corners.take(2)))

        val measured = arMeasurement(corners)!!
        assertEquals(3.0, measured.widthM, 1e-9)
        assertEquals(4.5, measured.lengthM, 1e-9)
        assertEquals(13.5, measured.areaM2, 1e-9)
        // A fourth corner averages each side with the opposite one.
        assertEquals(4.45, arMeasurement(corners + Pose.makeTranslation(0f, 0f, 4.4f))!!.lengthM, 1e-9)

        val request = FloorRequest().withArMeasurement(measured)
        assertEquals(listOf(3.0, 4.5, 13.5), listOf(request.roomWidthM, request.roomLengthM, request.areaM2))
    }
}
