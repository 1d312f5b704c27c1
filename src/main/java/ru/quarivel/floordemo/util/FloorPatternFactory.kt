/*
 * Renders a floor layout preview as one ARGB bitmap: the room size and tile pitch set a pixel
 * scale capped by maxPixels, and the room outline then clips the canvas. That outline is either a
 * JTS polygon or preset rectangles with sections added or cut out. Each active grid cell gets a
 * tile image chosen by FloorLayoutEngine.colorIndex, plus a thin seam outline. Rooms with several
 * zones draw each zone's grid inside that zone's own clip, using that zone's design. Tile images
 * are decoded from drawable resources and tinted to the chosen colour, except for three textures,
 * and are cached in a concurrent map shared by all calls.
 */
package ru.quarivel.floordemo.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Polygon
import ru.quarivel.floordemo.calc.FloorCalculator
import ru.quarivel.floordemo.model.DemoCatalog
import ru.quarivel.floordemo.model.FloorColor
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.model.FloorTexture
import ru.quarivel.floordemo.model.designForZone

object FloorPatternFactory {
    /**
     * Keyed by resource, texture, colour and pitch. Nothing here removes entries, so every decoded
     * or tinted tile stays in memory as long as this object does.
     */
    private val tileCache = ConcurrentHashMap<String, Bitmap>()

    /**
     * Returns a new bitmap of at least 64 px per side. All geometry is mapped with one
     * pixels-per-metre factor, so tiles, clips and zone origins line up.
     */
    fun create(
        context: Context,
        request: FloorRequest,
        roomWidthM: Double,
        roomLengthM: Double,
        maxPixels: Int,
        tilePixelsHint: Double? = null
    ): Bitmap {
        if (request.wastePercent > 0.0) {
            // Both sides grow by sqrt(1 + waste/100), so the area grows by the waste share: 21%
            // waste gives a factor of 1.1 and an area times 1.21. The call then recurses with the
            // expanded request and the scaled room.
            val factor = sqrt(1.0 + request.wastePercent / 100.0)
            return create(
                context = context,
                request = FloorCalculator.expandedRequest(request),
                roomWidthM = roomWidthM * factor,
                roomLengthM = roomLengthM * factor,
                maxPixels = maxPixels,
                tilePixelsHint = tilePixelsHint
            )
        }
        // The request's own envelope takes priority over the passed room size. Both sides get a
        // 0.1 m floor and the pitch a 0.05 m floor, so later divisions by them stay finite.
        val envelope = FloorGridGeometry.envelope(request) ?: (roomWidthM to roomLengthM)
        val safeRoomW = envelope.first.coerceAtLeast(0.1)
        val safeRoomL = envelope.second.coerceAtLeast(0.1)
        val pitchM = (request.product.coveragePitchMm.toDouble() / 1000.0).coerceAtLeast(0.05)
        val grid = FloorGridGeometry.forRoom(safeRoomW, safeRoomL, pitchM)
        val active = FloorGridGeometry.activeCellKeys(request, grid, pitchM)
        val requestedZones = ComplexRoomGeometry.zones(request)
        // Per-zone designs are built only when there are several zones. With one zone or none,
        // every cell uses the request itself, so zone index 0 is valid.
        val zoneRequests = if (requestedZones.size > 1) {
            requestedZones.indices.map { request.designForZone(it) }
        } else {
            listOf(request)
        }
        val zones = if (requestedZones.isEmpty()) {
            emptyList()
        } else {
            ComplexRoomGeometry.zoneGrids(request, pitchM)
        }
        // Tile pixels (the hint, or 180/144/112 depending on maxPixels) divided by the pitch give
        // pixels per metre.
        val pixelsPerMeterBase = (tilePixelsHint ?: when {
            maxPixels >= 4096 -> 180.0
            maxPixels >= 3072 -> 144.0
            else -> 112.0
        }) / pitchM
        // This only ever shrinks. With a 0.5 m pitch and maxPixels 4096 the base is 360 px/m, so a
        // 20 m side would need 7200 px; scale becomes 4096/7200 ≈ 0.569 and that side becomes 4096
        // px. The limit is never below 512.
        val scale = if (max(safeRoomW, safeRoomL) * pixelsPerMeterBase > maxPixels.coerceAtLeast(512)) {
            maxPixels.coerceAtLeast(512) / (max(safeRoomW, safeRoomL) * pixelsPerMeterBase)
        } else 1.0
        val pixelsPerMeter = pixelsPerMeterBase * scale
        val width = (safeRoomW * pixelsPerMeter).roundToInt().coerceAtLeast(64)
        val height = (safeRoomL * pixelsPerMeter).roundToInt().coerceAtLeast(64)
        // Rounding and the 64 px floor push width and height off the ideal size. Taking the
        // smaller ratio keeps the whole room inside the bitmap on both axes, and the tile size is
        // derived from it.
        val exactPixelsPerMeter = minOf(width / safeRoomW, height / safeRoomL)
        val tilePxF = (pitchM * exactPixelsPerMeter).toFloat()

        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.DKGRAY)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { isDither = true }
        val seamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(58, 10, 10, 10)
            style = Paint.Style.STROKE
            // The seam width is 1/120 of a tile, with a 0.7 px floor.
            strokeWidth = max(0.7f, tilePxF / 120f)
        }
        // Indexed as [zone][colour level]. srcRects mirrors this layout so each tile image is
        // drawn whole.
        val bmps = zoneRequests.map { designRequest ->
            designRequest.layoutColors.map { loadTile(context, designRequest.product.texture, it, designRequest.product.coveragePitchMm) }
        }
        val srcRects = bmps.map { levels -> levels.map { Rect(0, 0, it.width, it.height) } }
        // Insets the outer clip on every side by the pixel size of 5 mm.
        val innerCorrectionPx = (0.005 * exactPixelsPerMeter).toFloat()

        canvas.save()
        canvas.clipRect(
            RectF(
                innerCorrectionPx,
                innerCorrectionPx,
                (safeRoomW * exactPixelsPerMeter).toFloat() - innerCorrectionPx,
                (safeRoomL * exactPixelsPerMeter).toFloat() - innerCorrectionPx
            )
        )
        // The JTS room outline is used when present. Otherwise the preset rectangles are added,
        // and overlaps fill under the default winding rule. Each section is then unioned in, or
        // subtracted if it is a cutout, in list order, so a later section can restore area an
        // earlier cutout removed.
        val roomClip = ComplexRoomGeometry.room(request)?.toAndroidPath(exactPixelsPerMeter) ?: Path().also { path ->
            FloorGridGeometry.presetRects(request.roomShape, request.roomWidthM ?: safeRoomW, request.roomLengthM ?: safeRoomL).forEach { r ->
                path.addRect((r.left * exactPixelsPerMeter).toFloat(), (r.top * exactPixelsPerMeter).toFloat(), (r.right * exactPixelsPerMeter).toFloat(), (r.bottom * exactPixelsPerMeter).toFloat(), Path.Direction.CW)
            }
            request.roomSections.forEach { section ->
                val p = Path().apply {
                    addRect((section.xM * exactPixelsPerMeter).toFloat(), (section.yM * exactPixelsPerMeter).toFloat(), ((section.xM + section.widthM) * exactPixelsPerMeter).toFloat(), ((section.yM + section.lengthM) * exactPixelsPerMeter).toFloat(), Path.Direction.CW)
                }
                path.op(p, if (section.cutout) Path.Op.DIFFERENCE else Path.Op.UNION)
            }
        }
        // This intersects with the inset rectangle. Both clips stay in force until the final
        // restore.
        canvas.clipPath(roomClip)

        if (zones.isNotEmpty()) {
            // Each zone clip is saved and restored, so it narrows only that zone's drawing and
            // leaves the room clip intact.
            zones.forEachIndexed { zoneIndex, zone ->
                val zonePath = zone.geometry.toAndroidPath(exactPixelsPerMeter)
                canvas.save()
                canvas.clipPath(zonePath)
                drawGrid(zoneRequests, bmps, srcRects, exactPixelsPerMeter, tilePxF, canvas, paint, seamPaint, zoneIndex, zone.spec, zone.activeCells)
                canvas.restore()
            }
        } else {
            drawGrid(zoneRequests, bmps, srcRects, exactPixelsPerMeter, tilePxF, canvas, paint, seamPaint, 0, grid, active)
        }
        canvas.restore()
        return out
    }

    /**
     * Cells are laid out from the spec origin in tilePxF steps, and keys missing from active are
     * skipped. zoneIndex selects the design, bitmaps and source rects together, so all three lists
     * must share the same indexing.
     */
    private fun drawGrid(
        zoneRequests: List<FloorRequest>,
        bmps: List<List<Bitmap>>,
        srcRects: List<List<Rect>>,
        pixelsPerMeter: Double,
        tilePxF: Float,
        canvas: Canvas,
        paint: Paint,
        seamPaint: Paint,
        zoneIndex: Int,
        spec: FloorGridGeometry.Spec,
        active: Set<Int>
    ) {
        val zoneRequest = zoneRequests[zoneIndex]
        val zoneBmps = bmps[zoneIndex]
        val zoneSrc = srcRects[zoneIndex]
        val zoneOriginXPx = (spec.originXM * pixelsPerMeter).toFloat()
        val zoneOriginYPx = (spec.originYM * pixelsPerMeter).toFloat()
        for (row in 0 until spec.rows) {
            for (col in 0 until spec.columns) {
                if (!active.contains(FloorLayoutEngine.cellKey(row, col))) continue
                // Clamping maps an out-of-range colour index to the first or last tile. The list
                // must be non-empty, because coerceIn(0, -1) throws.
                val idx = FloorLayoutEngine.colorIndex(zoneRequest, row, col, spec.rows, spec.columns).coerceIn(0, zoneBmps.lastIndex)
                val left = zoneOriginXPx + col * tilePxF
                val top = zoneOriginYPx + row * tilePxF
                val dst = RectF(left, top, left + tilePxF, top + tilePxF)
                // The whole tile image is scaled into the cell, and the seam stroke drawn next
                // overlays its edge.
                canvas.drawBitmap(zoneBmps[idx], zoneSrc[idx], dst, paint)
                // Tile boundary seam
                canvas.drawRect(dst, seamPaint)
            }
        }
    }

    /**
     * Even-odd fill makes interior rings cut holes. A multi-part geometry is walked part by part,
     * a single one is used as itself, and parts that are not polygons are skipped.
     */
    private fun Geometry.toAndroidPath(pixelsPerMeter: Double): Path {
        val path = Path()
        path.fillType = Path.FillType.EVEN_ODD
        val count = numGeometries.coerceAtLeast(1)
        for (index in 0 until count) {
            val geom = if (numGeometries > 1) getGeometryN(index) else this
            val polygon = geom as? Polygon ?: continue
            addRing(path, pixelsPerMeter, polygon.exteriorRing)
            for (hole in 0 until polygon.numInteriorRing) addRing(path, pixelsPerMeter, polygon.getInteriorRingN(hole))
        }
        return path
    }

    private fun addRing(path: Path, pixelsPerMeter: Double, ring: LineString) {
        val coords = ring.coordinates
        if (coords.isEmpty()) return
        // Coordinates are divided by 1000, so the geometry is in millimetres: 2500 mm at 200 px/m
        // lands at 500 px.
        path.moveTo((coords.first().x / 1000.0 * pixelsPerMeter).toFloat(), (coords.first().y / 1000.0 * pixelsPerMeter).toFloat())
        coords.drop(1).forEach { c ->
            path.lineTo((c.x / 1000.0 * pixelsPerMeter).toFloat(), (c.y / 1000.0 * pixelsPerMeter).toFloat())
        }
        path.close()
    }

    private fun loadTile(context: Context, texture: FloorTexture, color: FloorColor, coveragePitchMm: Int): Bitmap {
        val resId = DemoCatalog.textureRes(texture, color, coveragePitchMm)
        val key = "$resId:${texture.name}:${color.name}:$coveragePitchMm"
        // Decoding happens outside any lock, so two threads can build the same tile. putIfAbsent
        // keeps the first result and returns it, so every caller gets the cached instance.
        tileCache[key]?.let { return it }
        // Rice, coin and leather textures are used as decoded; all others are tinted to the colour.
        val source = BitmapFactory.decodeResource(context.resources, resId)
        val tinted = if (
            texture != FloorTexture.RICE &&
            texture != FloorTexture.COIN &&
            texture != FloorTexture.LEATHER
        ) {
            tintPreservingRelief(source, color.rgb)
        } else {
            source
        }
        return tileCache.putIfAbsent(key, tinted) ?: tinted
    }

    private fun tintPreservingRelief(source: Bitmap, target: Int): Bitmap {
        // A larger source is scaled down to fit 2048 px on its longer side, keeping the aspect
        // ratio.
        val scaled = if (source.width <= 2048 && source.height <= 2048) source else {
            val scale = minOf(2048.0 / source.width, 2048.0 / source.height)
            Bitmap.createScaledBitmap(source, (source.width * scale).roundToInt(), (source.height * scale).roundToInt(), true)
        }
        val width = scaled.width
        val height = scaled.height
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val tr = Color.red(target)
        val tg = Color.green(target)
        val tb = Color.blue(target)
        for (index in pixels.indices) {
            val pixel = pixels[index]
            // Rec. 709 luma weights, normalised to the range 0 to 1.
            val luminance = (Color.red(pixel) * 0.2126 + Color.green(pixel) * 0.7152 + Color.blue(pixel) * 0.0722) / 255.0
            // Scale the target colour by the source luminance so the relief stays visible.
            val relief = (0.64 + 0.62 * luminance).coerceIn(0.48, 1.34)
            // Relief runs from 0.64 for black to 1.26 for white. With target (200,100,50), a white
            // pixel becomes (252,126,63) and a black one (128,64,32). Color.rgb makes every pixel
            // opaque, so any source alpha is dropped.
            pixels[index] = Color.rgb(
                (tr * relief).roundToInt().coerceIn(0, 255),
                (tg * relief).roundToInt().coerceIn(0, 255),
                (tb * relief).roundToInt().coerceIn(0, 255)
            )
        }
        // Builds a new bitmap from the tinted pixel array.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
