/*
 * Exposes methods that JavaScript in a WebView can call through @JavascriptInterface. They save a
 * base64 PDF data URL to the public Downloads folder and post a notification that opens it, show
 * toasts, log a token string, play and stop a bundled sound, and vibrate. Every method works
 * through the context given to the constructor. playSound and stopSound share the mediaPlayer
 * field, so stopSound acts only on the player made by the latest playSound, and only while it is
 * still playing.
 */
package app.webbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.n_2

import com.adisucipto.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.regex.Pattern

/** Instantiate the interface and set the context  */
class WebAppInterface(var context: Context) : n_2() {
    /**
     * Holds the player from the latest playSound call, or null before any call; each new call
     * releases and replaces it.
     */
    var mediaPlayer: MediaPlayer? = null
    var tag = "JSInterface"
    /**
     * Decodes the payload to a file first and notifies only if the file exists afterwards; an
     * IOException from writing propagates to the caller before any notification or toast.
     */
    @JavascriptInterface
    @Throws(IOException::class)
    fun getBase64FromBlobData(base64Data: String) {
        val CHANNEL_ID = "MYCHANNEL"
        val notification_id = 1
        var builder: Notification.Builder? = null
        // The file name embeds this locale-formatted timestamp, so two calls that format to the
        // same text write to the same path.
        val currentDateTimeString = java.text.DateFormat.getDateTimeInstance().format(Date())
        val path =
            (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                    + "/YourFileName_" + currentDateTimeString + "_.pdf")
        val pdfFile = File(path)
        val pdfPrefix = Pattern.compile("^data:application/pdf;base64,")
        // The pattern is anchored, so only a leading prefix is removed:
        // "data:application/pdf;base64,QUJD" becomes "QUJD", while input without the prefix is
        // decoded unchanged; malformed base64 makes Base64.decode throw IllegalArgumentException.
        val finalPdfBase64 = pdfPrefix.matcher(base64Data).replaceFirst("")
        val decodedBytes = Base64.decode(finalPdfBase64, Base64.DEFAULT)
        // Append is false, so an existing file at the path is truncated; the finally block closes
        // the stream even if write fails.
        val os = FileOutputStream(pdfFile, false)
        try {
            os.write(decodedBytes)
            os.flush()
        } finally {
            os.close()
        }
        if (pdfFile.exists()) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // The authority must match a FileProvider declared as the package name plus
            // ".provider", and the file must lie under one of its configured paths, otherwise
            // getUriForFile throws.
            val photoURI = FileProvider.getUriForFile(
                context,
                context.applicationContext.packageName + ".provider", pdfFile
            )
            intent.setDataAndType(
                photoURI,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf")
            )
            // Lets the app that handles ACTION_VIEW read the content URI without storage
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_IMMUTABLE exists from API 23; FLAG_CANCEL_CURRENT replaces any earlier pending
            // intent with request code 1, so tapping opens the newest file.
            val pendingIntentFlag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_CANCEL_CURRENT
            val pendingIntent =
                PendingIntent.getActivity(context, 1, intent, pendingIntentFlag)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From API 26 a notification needs a channel; creating one with an existing ID does
            // not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel: NotificationChannel
                val name: CharSequence = "name"
                val importance = NotificationManager.IMPORTANCE_LOW
                channel = NotificationChannel(CHANNEL_ID, name, importance)
                builder = Notification.Builder(context, CHANNEL_ID)
                    .setContentText("You have got something new!")
                    .setContentTitle("File downloaded")
                    .setContentIntent(pendingIntent)
                    .setChannelId(CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.sym_action_chat)

                val notification = builder.build()
                notificationManager.createNotificationChannel(channel)
                // The fixed ID 1 makes each download replace the previous notification instead of
                // stacking.
                notificationManager.notify(notification_id, notification)
            } else {
                val notificationBuilderOld: NotificationCompat.Builder = NotificationCompat.Builder(
                    context,
                    CHANNEL_ID
                )
                notificationBuilderOld.setDefaults(Notification.DEFAULT_ALL)
                notificationBuilderOld.setWhen(System.currentTimeMillis())
                notificationBuilderOld.setSmallIcon(android.R.drawable.sym_action_chat)
                notificationBuilderOld.setContentTitle("File downloaded")
                notificationBuilderOld.setContentText("You have got something new!")
                val notificationOld: Notification = notificationBuilderOld.build()
                // The content intent is assigned on the built Notification rather than through the
                // builder.
                notificationOld.contentIntent = pendingIntent

                notificationManager.notify(notification_id, notificationOld)
                // Runs NotificationCanceller after 1000 ms on the calling thread's looper.
                Handler(Looper.myLooper()!!).postDelayed(
                    NotificationCanceller(notificationManager, notification_id),
                    1000
                )
            }
        }
        Toast.makeText(context, "PDF FILE DOWNLOADED!", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun reCaptchaCallbackInAndroid(g_response: String) {
        // The token is appended directly after "token" and logged at debug, info and verbose
        // levels.
        val display = "token$g_response"
        Log.d(tag, display)
        Log.i(tag, display)
        Log.v(tag, display)
    }

    @JavascriptInterface
    fun playSound() {
        // Releasing first frees the previous player before its reference is overwritten.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(context, R.raw.demo)
        mediaPlayer!!.setOnCompletionListener(SoundCompletionListener(this))
        mediaPlayer!!.start() // no need to call prepare(); create() does that for you
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }


    @JavascriptInterface
    fun stopSound() {
        // stop leaves the player unreleased; the next playSound releases it.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
        }
    }

    @JavascriptInterface
    fun vibrate(milliseconds: Int) {
        try {
            // Amplitude 10 is on the 1–255 scale; a non-positive duration makes createOneShot
            // throw, which the catch below prints.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.let {
                    (it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                        VibrationEffect.createOneShot(milliseconds.toLong(), 10)
                    )
                }
            } else {
                // Below API 26 only the duration-only vibrate overload is available.
                context.let {
                    (it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                        milliseconds.toLong()
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
