/*
 * Blurs an image file off the main thread: the background executor decodes it, RenderScript's blur
 * intrinsic blurs it with radius 25, and the main-thread executor hands the result to completion.
 * configure must run before blurImage, because both executors are lateinit and reading them
 * earlier throws.
 */
package fi.selbenix.audiobooks

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import java.io.File
import java.util.concurrent.Executor

object Blur {

    private lateinit var mainThreadExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    fun configure(mainThreadExecutor: Executor, backgroundExecutor: Executor) {
        Blur.mainThreadExecutor = mainThreadExecutor
        Blur.backgroundExecutor = backgroundExecutor
    }

    /**
     * NOTE - The completion is called on a thread from the mainThreadExecutor, with null when the
     * file can't be decoded
     */
    fun blurImage(context: Context, file: File, completion: (Bitmap?) -> Unit) {
        backgroundExecutor.execute {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)

            if (bitmap != null) {
                var rs: RenderScript? = null
                var input: Allocation? = null
                var output: Allocation? = null
                var script: ScriptIntrinsicBlur? = null

                try {
                    rs = RenderScript.create(context)
                    rs.setMessageHandler(RenderScript.RSMessageHandler())

                    input = Allocation.createFromBitmap(
                        rs,
                        bitmap,
                        Allocation.MipmapControl.MIPMAP_NONE,
                        Allocation.USAGE_SCRIPT
                    )
                    // Given the input's type, so the blurred pixels fit back into the same bitmap.
                    output = Allocation.createTyped(rs, input?.type)

                    script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                    script.setInput(input)
                    script.setRadius(25f)

                    script.forEach(output)
                    // Blurred pixels overwrite the decoded bitmap itself, which is what completion
                    // receives.
                    output.copyTo(bitmap)
                } finally {
                    // Frees every RenderScript object even if a step throws; objects never created
                    // are still null and skipped.
                    rs?.destroy()
                    input?.destroy()
                    output?.destroy()
                    script?.destroy()
                }
            }

            // Posted for both a blurred bitmap and a null one from failed decoding.
            mainThreadExecutor.execute {
                completion(bitmap)
            }
        }
    }

}
