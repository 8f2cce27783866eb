package de.brisarix.eConnect.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

import java.io.File
import java.io.FileOutputStream

/**
 * Shows a bike's picture and keeps a copy of it on disk, one file per ICCID, so the picture is
 * there without a connection too. Without any picture the add-bike picture is shown.
 */
class BikeImageHelper(val context: Context, val iccid: String?, val myInfo: MyInfo) {

    companion object {
        private const val IMAGE_DIR = "bike_images"

        private fun imageDir(context: Context) = File(context.filesDir, IMAGE_DIR)

        /**
         * Deletes the stored pictures of all bikes.
         */
        fun deleteAll(context: Context) {
            imageDir(context).listFiles()?.forEach { it.delete() }
        }

        /**
         * Deletes the stored pictures of bikes that are not in myInfo. Nothing is deleted while
         * the info map is unknown.
         */
        fun deleteUnused(context: Context, myInfo: MyInfo) {
            val bikes = myInfo.my_Info ?: return
            imageDir(context).listFiles()?.forEach {
                if (!bikes.containsKey(it.name)) {
                    it.delete()
                }
            }
        }
    }

    private val imageFile: File? = iccid?.let { File(imageDir(context), it) }

    /**
     * The stored picture (or the add-bike picture) is shown at once; the bike_picture URL then
     * replaces it and is stored for next time. If that fails, the stored picture stays.
     */
    fun load(imageView: ImageView, activity: BaseActivity) {
        val url = iccid?.let { myInfo.my_Info?.get(it)?.BIKE?.static?.bike_picture }
        if (url.isNullOrEmpty()) {
            showStored(imageView)
            return
        }
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                showStored(imageView)
            }

            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                // A picture that arrives after the screen is gone is only stored.
                if (!activity.isDestroyed) {
                    imageView.setImageBitmap(bitmap)
                }
                AsyncTask.execute { store(bitmap) }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                showStored(imageView)
            }
        }
        // Picasso holds targets weakly; the view keeps this one until the next load replaces it.
        imageView.tag = target
        Picasso.get().load(url).into(target)
    }

    private fun showStored(imageView: ImageView) {
        val bitmap = imageFile?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        } else {
            imageView.setImageResource(R.drawable.pic_add_bike)
        }
    }

    /**
     * Written to a temporary file first, so a half-written picture is never read.
     */
    private fun store(bitmap: Bitmap) {
        val file = imageFile ?: return
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        FileOutputStream(tmp).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tmp.renameTo(file)
    }
}
