package com.example.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * System share-sheet intake. An ACTION_SEND with text, subject or an image is
 * turned into a prefilled publish URL. A shared image is read right away and
 * encoded in the background as a JPEG data-URL, which is picked up via [take].
 */
object ShareIntake {
    private const val PUBLISH_URL = "https://share-portal.example/publish/"

    /** If [intent] is ACTION_SEND with something to share, build + return the prefilled publish URL, else null. */
    fun urlFrom(ctx: Context, intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_SEND) return null
        val mime = intent.type ?: return null    // "text/*", "image/*", ...

        val rawText = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()

        var hasImage = false
        if (mime.startsWith("image/")) {
            // getParcelableExtra API changes by Android version.
            @Suppress("DEPRECATION")
            val uri = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (uri != null) {
                hasImage = true
                // Clear the old image and mark pending before the worker starts, so a take() in
                // between returns "wait" and never a stale image. Only the latest share's worker
                // may then set the image.
                val share = synchronized(this) { image = null; pending = true; ++shares }
                val r = ctx.applicationContext
                // The stream is read on the calling thread, while the share grant on the Uri still
                // holds; only decoding and compression go to the background.
                val src = runCatching { r.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                // Any failure, including running out of memory, ends as null, so the latest share's
                // worker always clears pending and take() does not return "wait" forever.
                Thread { @Suppress("TooGenericExceptionCaught") val d = try { src?.let { encode(it) } } catch (e: Throwable) { null }; synchronized(this) { if (share == shares) { image = d; pending = false } } }.start()
            }
        }
        // Text that is only whitespace counts as empty.
        if (rawText.isEmpty() && subject.isEmpty() && !hasImage) return null

        val q = Uri.parse(PUBLISH_URL).buildUpon()
        if (subject.isNotEmpty()) q.appendQueryParameter("share_title", subject.take(200))
        if (rawText.isNotEmpty()) q.appendQueryParameter("share_text", rawText.take(4000))
        if (hasImage) q.appendQueryParameter("share_img", "1")
        // A timestamp makes every share URL distinct, so repeated shares of the same content still
        // give a new URL.
        q.appendQueryParameter("_s", System.currentTimeMillis().toString())
        return q.build().toString()
    }

    // One shared image at a time. Set when the image is encoded; [take] reads + clears.
    @Volatile private var image: String? = null
    @Volatile private var pending: Boolean = false
    private var shares = 0

    /** Returns the encoded image data-URL and clears it; "wait" while still encoding, "" if there is none. */
    @Suppress("ReturnCount")
    fun take(): String {
        // Pending is checked before the image is read; the worker sets the image first and then
        // clears pending, so "wait" never hides a finished image.
        if (pending) return "wait"        // image is still being encoded
        val d = image; image = null
        return d ?: ""
    }

    /** Downscales, rotates per EXIF and JPEG-compresses [src] into a data-URL of at most MAX_BYTES, or null. */
    private fun encode(src: ByteArray): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(src, 0, src.size, bounds)
        // Zero or negative bounds mean the bytes are not a decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halve the sample until one more halving would drop the longest side below MAX_SIDE; e.g.
        // a 4000px side gives sample 2 (2000px), since 4000/4 = 1000 < 1600.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bmp0 = BitmapFactory.decodeByteArray(src, 0, src.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val orient = runCatching { ExifInterface(ByteArrayInputStream(src)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val rot = when (orient) { ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f; ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f }
        var side = MAX_SIDE
        // Up to six rounds; each tries quality 85, 70, 55 and 40, then cuts the side to 75% (1600,
        // 1200, 900, 675, 506, 380) before giving up with null.
        repeat(6) {
            // The scale is capped at 1, so a small image is never upscaled.
            val sc = min(1f, side.toFloat() / max(bmp0.width, bmp0.height))
            val w = max(1, (bmp0.width * sc).roundToInt()); val h = max(1, (bmp0.height * sc).roundToInt())
            val scaled = Bitmap.createScaledBitmap(bmp0, w, h, true)
            val rotated = if (rot == 0f) scaled else Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, Matrix().apply { postRotate(rot) }, true)
            // JPEG has no alpha — flatten onto white so transparent PNGs don't become black
            val flat = Bitmap.createBitmap(rotated.width, rotated.height, Bitmap.Config.RGB_565)
            Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(rotated, 0f, 0f, null) }
            var q = 85
            while (q >= 40) {
                val out = ByteArrayOutputStream(); flat.compress(Bitmap.CompressFormat.JPEG, q, out)
                val b = out.toByteArray()
                if (b.size <= MAX_BYTES) return "data:image/jpeg;base64," + Base64.encodeToString(b, Base64.NO_WRAP)
                q -= 15
            }
            side = (side * 0.75f).roundToInt()
        }
        return null
    }

    // Longest side of the first encode attempt, and the size cap of the encoded JPEG
    private const val MAX_SIDE = 1600
    private const val MAX_BYTES = 480_000
}
