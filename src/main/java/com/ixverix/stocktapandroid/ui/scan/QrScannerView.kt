/*
 * Shows a camera preview that decodes QR codes and reports each new one, or a text notice when the
 * camera can't be used. The state starts from a camera-feature and permission check, and only
 * READY composes CameraPreview. CameraPreview binds preview and analysis to the lifecycle inside
 * one long-lived effect. Each frame is decoded by decodeQr on a background thread, and any text is
 * posted to the main thread, where paused and repeated codes are filtered out before the caller's
 * callback.
 */
package com.ixverix.stocktapandroid.ui.scan

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import com.ixverix.stocktapandroid.ui.theme.STShapes
import com.ixverix.stocktapandroid.ui.theme.STType
import com.ixverix.stocktapandroid.ui.theme.StockTapTheme

import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.awaitCancellation

/**
 * Live QR scanner: asks for the camera, previews it and decodes QR codes from the frames. Each
 * distinct code is handed to [onQrScanned] once; codes seen while [paused] are dropped. Without a
 * camera or permission it shows why instead.
 */
@Composable
fun QrScannerView(onQrScanned: (String) -> Unit, modifier: Modifier = Modifier, paused: Boolean = false) {
    val context = LocalContext.current
    val colors = StockTapTheme.colors
    // Computed once: the missing-feature check comes first, so a device without a camera is never
    // prompted for permission.
    var state by remember {
        mutableStateOf(
            when {
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) -> CameraState.UNAVAILABLE
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED -> CameraState.READY
                else -> CameraState.REQUESTING
            },
        )
    }
    // This result is the only way out of REQUESTING, and nothing launches the request again, so a
    // denial stays DENIED here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        state = if (granted) CameraState.READY else CameraState.DENIED
    }
    // Runs once on first composition and prompts only if the initial check left the state
    // REQUESTING.
    LaunchedEffect(Unit) {
        if (state == CameraState.REQUESTING) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // CameraPreview's analyzer keeps the first onCode lambda for as long as it runs, so that
    // lambda reads the callback and the paused flag through these holders to see their current
    // values.
    val onScanned by rememberUpdatedState(onQrScanned)
    val isPaused by rememberUpdatedState(paused)
    // Only the last delivered code is kept, so A, A, B, A delivers A, B, A. A code seen while
    // paused is not recorded, so it is delivered once scanning resumes.
    var lastCode by remember { mutableStateOf<String?>(null) }

    Box(modifier.clip(STShapes.card).background(colors.surfaceMuted), contentAlignment = Alignment.Center) {
        if (state == CameraState.READY) {
            CameraPreview(
                onCode = { code ->
                    if (!isPaused && code != lastCode) {
                        lastCode = code
                        onScanned(code)
                    }
                },
                onUnavailable = { state = CameraState.UNAVAILABLE },
            )
        } else {
            Text(
                when (state) {
                    CameraState.REQUESTING -> "Waiting for camera permission…"
                    CameraState.DENIED -> "Camera access is off. Allow it in Settings to scan."
                    else -> "No camera available on this device."
                },
                style = STType.footnote,
                color = colors.inkSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(24.dp),
            )
        }
    }
}

/** Back-camera preview bound to the current lifecycle; decoded codes arrive on the main thread. */
@Composable
private fun CameraPreview(onCode: (String) -> Unit, onUnavailable: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val view = remember { PreviewView(context) }
    // Keyed on the lifecycle owner: a new owner cancels this run, whose finally unbinds the
    // camera, and binds again.
    LaunchedEffect(owner) {
        val executor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        var provider: ProcessCameraProvider? = null
        try {
            provider = ProcessCameraProvider.awaitInstance(context)
            val preview = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
            // The analyzer runs on a single thread, so frames are decoded one at a time, and
            // KEEP_ONLY_LATEST drops all but the newest frame that arrives during a decode.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // use closes the ImageProxy after decoding, which frees the frame for the next one.
            // The result is posted to the main executor because onCode writes Compose state.
            analysis.setAnalyzer(executor) { image ->
                image.use { decodeQr(it) }?.let { code -> mainExecutor.execute { onCode(code) } }
            }
            provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            // Keeps the camera bound until the effect is cancelled.
            awaitCancellation()
        } catch (e: CancellationException) {
            // Rethrown so that leaving the screen is not reported as a missing camera.
            throw e
        } catch (e: Exception) {
            // No camera provider, or no back camera to bind.
            onUnavailable()
        } finally {
            // provider is still null if awaitInstance failed; unbindAll releases every use case
            // bound on the process-wide provider.
            provider?.unbindAll()
            executor.shutdown()
        }
    }
    AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
}

/** Reads the luminance (Y) plane of a YUV frame as a QR code; null when none is found. */
private fun decodeQr(image: ImageProxy): String? {
    val plane = image.planes[0]
    val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
    // rowStride is the data width because rows may carry padding past image.width, and the crop
    // from (0, 0) at image.width keeps only the visible pixels: a 640-wide frame with a 704-byte
    // stride skips 64 bytes per row.
    val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    return try {
        // ReaderException covers frames with no QR code and codes that fail to decode; both yield
        // null.
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (e: ReaderException) {
        null
    }
}
