package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.rxjava.Single
import java.net.URL

object CoverImageLoading {
    /**
     * Every load waits on this Single, so nothing is shown until PicassoHolder.configure has
     * supplied an instance.
     */
    private val picasso: Single<Picasso> = PicassoHolder.picasso

    /**
     * Loads a cover image from the given [imageUrl] asynchronously. If [imageUrl] is null, the
     * [view] is cleared instead.
     *
     * @param imageUrl The URL of the cover image to be loaded. Can be null.
     * @param view The [ImageView] where the cover image will be displayed.
     * @param width The width used for scaling the URL.
     * @param height The height used for scaling the URL.
     * @param targetWidth (Optional) The width in pixels to which the image will be resized. Only
     * used together with [targetHeight].
     * @param targetHeight (Optional) The height in pixels to which the image will be resized. Only
     * used together with [targetWidth].
     */
    fun loadCover(
        imageUrl: URL?,
        view: ImageView,
        width: Int,
        height: Int,
        targetWidth: Int? = null,
        targetHeight: Int? = null,
    ) {
        if (imageUrl != null) {
            // The width and height only shape the requested URL. Any pixel resize happens
            // separately below.
            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(imageUrl.toString(), width, height, scale = 1)
            picasso.success { picassoInstance ->
                with(picassoInstance.load(scaledImageUrl)) {
                    // Resizing needs both values. If only one is given, it is ignored and the
                    // image keeps its decoded size.
                    if (targetWidth != null && targetHeight != null) {
                        resize(targetWidth, targetHeight)
                    }
                    into(view)
                }
            }
        } else {
            // A null path cancels pending requests for the view and shows its placeholder
            picasso.success { picassoInstance ->
                picassoInstance.load(null as String?).into(view)
            }
        }
    }

    /**
     * Loads a cover image into the [view] asynchronously for use as a blurred background.
     * Nothing is loaded when [context] or [imageUrl] is null.
     *
     * @param context The context used while loading. Can be null.
     * @param imageUrl The URL of the image to be loaded. Can be null.
     * @param view The [ImageView] where the image will be displayed.
     * @param width The width used for scaling the URL.
     * @param height The height used for scaling the URL.
     */
    fun loadBlurredCover(
        context: Context?,
        imageUrl: URL?,
        view: ImageView,
        width: Int,
        height: Int,
    ) {
        // Unlike loadCover, a null context or URL leaves the view untouched, so any earlier image
        // stays visible.
        if (context != null && imageUrl != null) {
            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(imageUrl.toString(), width, height, scale = 1)
            picasso.success { picassoInstance ->
                picassoInstance.load(scaledImageUrl).into(view)
            }
        }
    }

    /**
     * Loads an image from the given [imageUrl] asynchronously and displays it in the [view].
     *
     * @param imageUrl The URL of the image to be loaded. Can be null.
     * @param width The target width to which the image will be resized.
     * @param view The [ImageView] where the image will be displayed.
     */
    fun loadImage(imageUrl: String?, width: Int, view: ImageView) {
        // A null URL returns without clearing the view, so the previous image remains.
        if (imageUrl == null) return
        picasso.success { picassoInstance ->
            // A height of 0 keeps the aspect ratio
            picassoInstance.load(imageUrl).resize(width, 0).into(view)
        }
    }
}
