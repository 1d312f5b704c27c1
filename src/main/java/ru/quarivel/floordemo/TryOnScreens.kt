/*
 * Holds two full-screen flows. The try-on screen shows a camera or gallery photo and draws a
 * generated floor texture over it, perspective-mapped onto four corner handles that are stored as
 * fractions of the photo and moved by dragging. The AR screen goes through camera permission and
 * an ARCore availability check and install, then opens a Session. ArSurface feeds that session
 * frames and turns taps on detected planes into up to four anchors, and arMeasurement turns their
 * poses into width and length. decodePhoto keeps bitmaps bounded, and lifecycle and disposable
 * effects pause and close the session.
 */
package ru.quarivel.floordemo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.provider.Settings
import android.view.MotionEvent
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import ru.quarivel.floordemo.model.FloorRequest
import ru.quarivel.floordemo.util.DeviceTier
import ru.quarivel.floordemo.util.FloorPatternFactory

// Corners as fractions of the photo: top-left, top-right, bottom-right, bottom-left of the floor.
private val defaultTryOnCorners = listOf(Offset(0.25f, 0.55f), Offset(0.75f, 0.55f), Offset(0.95f, 0.95f), Offset(0.05f, 0.95f))

@Composable
fun TryOnScreen(request: FloorRequest, onClose: () -> Unit) {
    val context = LocalContext.current
    // The tier drives both the photo decode limit and the floor texture size, so switching it
    // re-decodes the photo and rebuilds the texture through the keyed remember calls below.
    var tier by rememberSaveable { mutableStateOf(DeviceTier.BASIC) }
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // TakePicture reports only success, so the target URI is stored before launch and read back in
    // the callback. It is saveable because the activity can be recreated while the camera app is
    // in front.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // A fresh camera shot waits here for confirmation before it becomes photoUri.
    var shotUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var floorShown by rememberSaveable { mutableStateOf(true) }
    // Held with plain remember, so moved corners return to the defaults when the activity is
    // recreated, even though the photo URI is kept.
    val corners = remember { mutableStateListOf(*defaultTryOnCorners.toTypedArray()) }
    // A cancelled pick delivers null and leaves the current photo in place.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) photoUri = uri }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken -> if (taken) shotUri = cameraUri }
    val openGallery = { gallery.launch("image/*") }
    // Each shot gets a new file under cacheDir/images, named by the current time. getUriForFile
    // throws unless a FileProvider with the authority packageName + ".fileprovider" covers that
    // folder.
    val openCamera = {
        val file = File(context.cacheDir, "images").apply { mkdirs() }.resolve("tryon_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        cameraUri = uri
        camera.launch(uri)
    }
    // Keyed on URI and tier. A shot awaiting confirmation is always decoded at the BASIC limit,
    // since it is only previewed.
    val photo = remember(photoUri, tier) { photoUri?.let { decodePhoto(context, it, tier.patternTexturePixels) } }
    val shot = remember(shotUri) { shotUri?.let { decodePhoto(context, it, DeviceTier.BASIC.patternTexturePixels) } }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader("Примерка покрытия", onClose)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DeviceTier.entries.forEach { FilterChip(selected = tier == it, onClick = { tier = it }, label = { Text(text = it.label) }) }
        }
        // Three states in priority order: an unconfirmed shot, then no photo yet, then the editor.
        if (shot != null) {
            // A camera shot is kept only once it is accepted; "Убрать" drops it.
            Image(bitmap = shot.asImageBitmap(), contentDescription = null, modifier = Modifier.weight(1f).fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Accepting moves the shot into photoUri and clears shotUri, which switches to the
                // editor on the next recomposition.
                Button(onClick = { photoUri = shotUri; shotUri = null }, content = usePhotoButtonLabel)
                OutlinedButton(onClick = { shotUri = null }, content = discardShotButtonLabel)
            }
        } else if (photo == null) {
            Text(text = "Сфотографируйте пол или выберите снимок: покрытие «${request.designLabel}» ляжет между четырьмя углами, которые можно передвинуть.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onClick = openCamera, content = openCameraButtonLabel)
            OutlinedButton(onClick = openGallery, content = choosePhotoButtonLabel)
        } else {
            val floor = remember(request, tier) {
                // Missing room sides fall back to the square root of the area, so a 16 m² request
                // without sides gets a 4 × 4 m texture.
                FloorPatternFactory.create(context, request, request.roomWidthM ?: sqrt(request.areaM2), request.roomLengthM ?: sqrt(request.areaM2), tier.patternTexturePixels)
            }
            // Read here because MaterialTheme can be read only during composition, not inside the
            // draw lambda.
            val handleColor = MaterialTheme.colorScheme.primary
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Canvas(
                    modifier = Modifier.aspectRatio(photo.width.toFloat() / photo.height).testTag("tryOnPhoto").pointerInput(Unit) {
                        // Index of the corner dragged by the current gesture, or -1 when the
                        // gesture began too far from every corner.
                        var dragged = -1
                        // The drag start picks the nearest corner and keeps it only if it lies
                        // within 48 dp. A touch 30 dp from a handle grabs that handle; a touch 60
                        // dp from every handle grabs nothing, and that drag is left unconsumed.
                        detectDragGestures(
                            onDragStart = { start ->
                                val nearest = corners.indices.minBy { (Offset(corners[it].x * size.width, corners[it].y * size.height) - start).getDistance() }
                                val distance = (Offset(corners[nearest].x * size.width, corners[nearest].y * size.height) - start).getDistance()
                                dragged = if (distance <= 48.dp.toPx()) nearest else -1
                            },
                            onDrag = { change, _ ->
                                if (dragged >= 0) {
                                    change.consume()
                                    // The finger position is divided by the canvas size and
                                    // clamped to 0..1, so a drag past the edge pins the handle to
                                    // the photo border.
                                    corners[dragged] = Offset((change.position.x / size.width).coerceIn(0f, 1f), (change.position.y / size.height).coerceIn(0f, 1f))
                                }
                            },
                        )
                    }
                ) {
                    // Fractions become pixel positions on every draw, keeping the top-left,
                    // top-right, bottom-right, bottom-left order of the defaults.
                    val points = corners.map { Offset(it.x * size.width, it.y * size.height) }
                    drawIntoCanvas { canvas ->
                        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                        // The photo is stretched over the whole canvas, which has the photo's own
                        // ratio because of aspectRatio above.
                        canvas.nativeCanvas.drawBitmap(photo, null, RectF(0f, 0f, size.width, size.height), paint)
                        if (floorShown) {
                            val w = floor.width.toFloat()
                            val h = floor.height.toFloat()
                            val matrix = Matrix()
                            // Maps the texture's corners, taken clockwise from the top-left, onto
                            // the four handles in that order. With four point pairs setPolyToPoly
                            // solves a full perspective transform, so the texture follows the
                            // handles as a tilted floor.
                            matrix.setPolyToPoly(floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h), 0, points.flatMap { listOf(it.x, it.y) }.toFloatArray(), 0, 4)
                            canvas.nativeCanvas.drawBitmap(floor, matrix, paint)
                        }
                    }
                    // Handles are drawn after both bitmaps so they stay on top: a white disc with
                    // a ring in the theme's primary color.
                    points.forEach {
                        drawCircle(Color.White, radius = 9.dp.toPx(), center = it)
                        drawCircle(handleColor, radius = 9.dp.toPx(), center = it, style = Stroke(3.dp.toPx()))
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = openGallery, content = galleryButtonLabel)
                OutlinedButton(onClick = openCamera, content = cameraButtonLabel)
                // Clearing drops only the photo; the corners keep their positions for the next
                // photo.
                OutlinedButton(onClick = { photoUri = null }, content = clearButtonLabel)
                // Restores the default fractions in place, so the gesture code keeps reading the
                // same state list.
                OutlinedButton(onClick = { corners.clear(); corners.addAll(defaultTryOnCorners) }, content = resetCornersButtonLabel)
                if (floorShown) {
                    OutlinedButton(onClick = { floorShown = false }, content = hideButtonLabel)
                } else {
                    Button(onClick = { floorShown = true }, content = tryOnButtonLabel)
                }
            }
        }
    }
}

// Decodes the photo halved until its longer side fits maxPixels.
private fun decodePhoto(context: Context, uri: Uri, maxPixels: Int): Bitmap? {
    // The first pass reads only the dimensions. If no stream can be opened, the full decode below
    // gets no stream either and the function returns null.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    var sample = 1
    // Doubles the sample until the longer side fits. A 4000 × 3000 photo with a limit of 1024
    // steps through 4000, 2000 and 1000, giving sample 4 and a bitmap of about 1000 × 750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxPixels) sample *= 2
    // Each read opens a new stream because every pass consumes its own. When no stream opens, the
    // rotation is taken as 0.
    val rotation = context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).rotationDegrees } ?: 0
    val bitmap = context.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
    // A camera app stores the shot as the sensor saw it and its EXIF orientation says how to turn it upright.
    if (bitmap == null || rotation == 0) return bitmap
    // Rotates with filtering; for 90° a 1000 × 750 bitmap becomes 750 × 1000.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
}

@Composable
private fun ColumnScope.ScreenHeader(title: String, onClose: () -> Unit) {
    // The title takes all the width beside the close button, so a long title wraps instead of
    // pushing the button off screen.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text = title, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        IconButton(onClick = onClose, content = closeButtonLabel)
    }
}

/**
 * Width is the first side (corner 1 to 2), length the second (2 to 3); a fourth corner averages
 * them with the opposite sides. Rounded to centimetres; fewer than three corners give null.
 */
fun arMeasurement(corners: List<Pose>): ArMeasurement? {
    if (corners.size < 3) return null
    fun side(from: Int, to: Int): Double {
        val a = corners[from]
        // The modulo wraps index 4 back to corner 0, so side(3, 4) is the closing side from the
        // fourth corner to the first.
        val b = corners[to % corners.size]
        val dx = (a.tx() - b.tx()).toDouble()
        val dy = (a.ty() - b.ty()).toDouble()
        val dz = (a.tz() - b.tz()).toDouble()
        // Straight-line distance between the two anchor positions in ARCore world units (metres),
        // including any difference in height.
        return sqrt(dx * dx + dy * dy + dz * dz)
    }
    // For corners at (0,0,0), (4,0,0), (4,0,3) and (0,0,3), width averages 4 and 4 to 4 and length
    // averages 3 and 3 to 3. With only the first three corners, width is 4 and length is 3.
    val width = if (corners.size > 3) (side(0, 1) + side(2, 3)) / 2 else side(0, 1)
    val length = if (corners.size > 3) (side(1, 2) + side(3, 4)) / 2 else side(1, 2)
    // Rounds each side to centimetres: 4.237 m becomes 424 and then 4.24.
    return ArMeasurement((width * 100).roundToInt() / 100.0, (length * 100).roundToInt() / 100.0)
}

/**
 * The measured room as a plain rectangle: both sides and their area.
 */
fun FloorRequest.withArMeasurement(measurement: ArMeasurement): FloorRequest =
    copy(roomWidthM = measurement.widthM, roomLengthM = measurement.lengthM, areaM2 = measurement.areaM2)

@Composable
fun ArMeasureScreen(onUse: (ArMeasurement) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Checked again on each resume, since camera access can be granted or revoked in the settings
    // while the app is away.
    fun cameraGranted() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    var granted by remember { mutableStateOf(cameraGranted()) }
    var refused by remember { mutableStateOf(false) }
    // Incremented on every resume to re-key the launch effect below. The ARCore check then runs
    // again after an install even when granted did not change.
    var resumes by remember { mutableIntStateOf(0) }
    // Makes only the first requestInstall call user-requested; once an install has been requested
    // it stays true, so later calls pass false.
    var installRequested by remember { mutableStateOf(false) }
    // The open session. The DisposableEffect keyed on it closes each session when a new one
    // replaces it or the screen leaves.
    var session by remember { mutableStateOf<Session?>(null) }
    var unavailable by remember { mutableStateOf<String?>(null) }
    // Up to four anchors in tap order. ArSurface adds them on the main thread; the delete and
    // reset buttons remove them.
    val corners = remember { mutableStateListOf<Anchor>() }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // A denial sets refused, which changes the prompt text and adds the settings button.
        granted = it
        refused = !it
    }
    // Back from the settings or from installing ARCore.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        granted = cameraGranted()
        resumes++
    }
    LaunchedEffect(granted, resumes) {
        // Runs only with permission, with no session yet and with no earlier failure, so a resume
        // after success does not reopen ARCore.
        if (!granted || session != null || unavailable != null) return@LaunchedEffect
        val arCore = ArCoreApk.getInstance()
        // An exception during the check counts as no answer, and a null availability is treated as
        // unsupported below.
        var availability = runCatching { arCore.checkAvailability(context) }.getOrNull()
        // ARCore asks for another look while it is still checking the device.
        repeat(25) {
            // Returning from repeat skips only the current pass, but every later pass returns the
            // same way once the answer is no longer transient, so the loop acts like a break. It
            // waits at most 25 times for 200 ms, about 5 s.
            if (availability?.isTransient != true) return@repeat
            delay(200)
            availability = runCatching { arCore.checkAvailability(context) }.getOrNull()
        }
        if (availability?.isSupported != true) {
            unavailable = "ARCore не может работать на этом устройстве, поэтому AR-замер недоступен. Введите размеры вручную."
            return@LaunchedEffect
        }
        runCatching {
            // INSTALL_REQUESTED means ARCore started its install flow, so no session is opened
            // yet. The resume that follows re-runs this effect, and a second call that returns
            // another status creates the Session. Any exception here, including one from Session,
            // becomes the unavailable message with its text or class name.
            if (arCore.requestInstall(activity, !installRequested) == ArCoreApk.InstallStatus.INSTALL_REQUESTED) {
                installRequested = true
            } else {
                session = Session(context)
            }
        }.onFailure { unavailable = "ARCore не запустился, поэтому AR-замер недоступен: ${it.message ?: it.javaClass.simpleName}" }
    }
    // Declared first so it is disposed last: the corner anchors are detached before the session closes.
    DisposableEffect(session) {
        // Captures the session this effect was keyed on, so dispose closes that session even after
        // the state holds a newer one.
        val current = session
        onDispose { current?.close() }
    }
    // Keyed on Unit, so it is disposed only when the screen leaves composition, which happens
    // before the session effect above is disposed.
    DisposableEffect(Unit) { CornerAnchorsDisposable(corners, this) }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader("AR-замер помещения", onClose)
        // Copied to a local so it can be smart-cast to Session; a delegated var cannot be
        // smart-cast.
        val running = session
        // Checks run in priority order: permission, then a recorded failure, then a pending
        // session, then the live view.
        when {
            !granted -> {
                Text(text = if (refused) "Доступ к камере запрещён. Разрешите его в настройках приложения." else "Для AR-замера нужен доступ к камере.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(onClick = { permission.launch(Manifest.permission.CAMERA) }, content = allowCameraButtonLabel)
                if (refused) {
                    OutlinedButton(onClick = {
                        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
                    }, content = settingsButtonLabel)
                }
            }
            // The !! is needed because the delegated var cannot be smart-cast; this branch runs
            // only when the message is not null.
            unavailable != null -> Text(text = unavailable!!, color = MaterialTheme.colorScheme.error)
            running == null -> Text(text = "Проверяем ARCore…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> {
                Text(text = "Наведите камеру на пол и, когда плоскость найдена, коснитесь углов помещения по порядку: два по ширине, затем по длине.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                ArSurface(running, corners, Modifier.weight(1f).fillMaxWidth())
                // Recomputed from the current anchor poses on every recomposition. Adding or
                // removing an anchor triggers a recomposition because corners is a snapshot list.
                val measurement = arMeasurement(corners.map { it.pose })
                Text(
                    text = measurement?.let { "Ширина %.2f м × длина %.2f м, площадь %.2f м²".format(it.widthM, it.lengthM, it.areaM2) } ?: "Углов отмечено: ${corners.size} из 3–4",
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // removeLastOrNull gives null on an empty list, and that null is also wrapped
                    // and disposed.
                    OutlinedButton(onClick = { AnchorDisposable(corners.removeLastOrNull()).dispose() }, content = deleteButtonLabel)
                    // Each anchor is disposed through AnchorDisposable before the list is cleared.
                    OutlinedButton(onClick = {
                        corners.forEach { AnchorDisposable(it).dispose() }
                        corners.clear()
                    }, content = resetButtonLabel)
                }
                // Enabled only once arMeasurement returns a value, that is, with at least three
                // corners.
                Button(onClick = { measurement?.let(onUse) }, enabled = measurement != null, content = useMeasurementButtonLabel)
            }
        }
    }
}

// A plain GL surface that feeds ARCore its camera texture and turns taps on a found plane into
// corner anchors; the camera image itself is not drawn.
@Composable
private fun ArSurface(session: Session, corners: SnapshotStateList<Anchor>, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // One GLSurfaceView per session; a new session builds a new view and a new renderer.
    val view = remember(session) {
        // Taps arrive on the main thread and are polled on the GL thread, so the queue must be
        // concurrent.
        val taps = ConcurrentLinkedQueue<FloatArray>()
        GLSurfaceView(context).apply {
            // Requests an OpenGL ES 2.0 context before the renderer is set, as GLSurfaceView
            // requires.
            setEGLContextClientVersion(2)
            setRenderer(object : GLSurfaceView.Renderer {
                override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                    // Creates one external OES texture and gives its name to the session as its
                    // camera texture.
                    val textures = IntArray(1)
                    GLES20.glGenTextures(1, textures, 0)
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
                    session.setCameraTextureName(textures[0])
                }

                override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
                    GLES20.glViewport(0, 0, width, height)
                    // display is null until the view is attached; rotation 0 is then assumed.
                    session.setDisplayGeometry(display?.rotation ?: 0, width, height)
                }

                override fun onDrawFrame(gl: GL10?) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                    // update can throw, for example while the session is paused. Such a frame is
                    // skipped without touching the tap queue.
                    val frame = runCatching { session.update() }.getOrNull() ?: return
                    // At most one tap is handled per frame; any further taps wait for later
                    // frames.
                    val tap = taps.poll() ?: return
                    // Keeps the first hit that lies on a plane and inside that plane's detected
                    // polygon. A tap with no such hit is dropped, because it has already been
                    // polled.
                    val hit = frame.hitTest(tap[0], tap[1]).firstOrNull { (it.trackable as? Plane)?.isPoseInPolygon(it.hitPose) == true } ?: return
                    val anchor = hit.createAnchor()
                    // The list is snapshot state read by composition, so the add is posted to the
                    // main thread. A fifth anchor is detached right away.
                    post { if (corners.size < 4) corners.add(anchor) else anchor.detach() }
                }
            })
            // Only finger-up enqueues a tap. Returning true consumes every event, and performClick
            // keeps click handling for accessibility services.
            setOnTouchListener { touched, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    taps.add(floatArrayOf(event.x, event.y))
                    touched.performClick()
                }
                true
            }
        }
    }
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The session resumes before the view restarts its GL thread, and on pause the
                // view stops before the session, so the GL thread is halted whenever the session
                // is paused. A failed resume is ignored, and update then throws and frames are
                // skipped.
                Lifecycle.Event.ON_RESUME -> {
                    runCatching { session.resume() }
                    view.onResume()
                }
                Lifecycle.Event.ON_PAUSE -> {
                    view.onPause()
                    session.pause()
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Leaving composition pauses both in the same view-then-session order; closing the session
        // is done by ArMeasureScreen.
        onDispose {
            lifecycle.removeObserver(observer)
            view.onPause()
            session.pause()
        }
    }
    // The factory returns the remembered view instead of building one, so the same view is kept
    // across recompositions.
    AndroidView(factory = { view }, modifier = modifier)
}
