/*
 * Drives the WebAppInterface that MainActivity registers as "Android", taken from the activity's
 * own WebView so that each test calls the same bridge a page would. The tests cover saving a
 * base64 PDF data URL to Downloads with a notification and a toast, playing and stopping the demo
 * sound under ShadowMediaPlayer, a toast, vibration and the reCAPTCHA log line.
 */
package app.webbridge

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.util.Base64
import com.adisucipto.MainActivity
import com.adisucipto.MainActivityTest.Companion.webViewOf
import com.adisucipto.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private lateinit var bridge: WebAppInterface
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getJavascriptInterface returns the object that was passed to addJavascriptInterface
        // under that name.
        bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("Android") as WebAppInterface
    }

    @Test
    fun pdfDownloadWritesFileNotifiesAndToasts() {
        val pdf = "%PDF-1.4\n%%EOF\n".toByteArray()
        // As on a device, the public Download folder lies inside external storage, the provider's root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())

        bridge.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP))

        // single with the .pdf filter fails if the bridge wrote no PDF or more than one.
        val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles()!!.single { it.name.endsWith(".pdf") }
        assertArrayEquals(pdf, file.readBytes())
        // Each entry of /proc/self/fd links to a file this process has open; entries that cannot
        // be resolved are skipped. Finding no entry for the PDF shows the bridge closed its stream
        // after writing.
        val openFiles = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { it.canonicalPath }.getOrNull() }
        assertFalse(file.canonicalPath in openFiles)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("File downloaded", notification.extras.getCharSequence("android.title").toString())
        // savedIntent is the Intent that the notification's PendingIntent was built from; it must
        // open the file through the app's provider with the PDF type.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.adisucipto.provider", intent.data!!.authority)
        // With DIRECTORY_DOWNLOADS being "Download", the expected path is /external/Download/
        // followed by the file name.
        assertEquals("/external/${Environment.DIRECTORY_DOWNLOADS}/${file.name}", intent.data!!.path)
        assertEquals("application/pdf", intent.type)
        assertEquals("PDF FILE DOWNLOADED!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun stopSoundStopsPlayingSound() {
        addDemoSound()
        bridge.playSound()
        // playSound keeps its player in bridge.mediaPlayer.
        assertTrue(bridge.mediaPlayer!!.isPlaying)

        bridge.stopSound()

        // stopSound leaves the player in the field and only stops it.
        assertFalse(bridge.mediaPlayer!!.isPlaying)
    }

    @Test
    fun soundEndingByItselfLetsPlayerGo() {
        addDemoSound()
        bridge.playSound()
        val finished = bridge.mediaPlayer!!

        // The demo sound is set to last 500 ms, so idling 600 ms lets it finish.
        // SoundCompletionListener then releases the player, which puts it in state END, and clears
        // the field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        assertNull(bridge.mediaPlayer)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).state)
        // With no player held, stopSound must not throw, and playSound must start a fresh player.
        bridge.stopSound()
        bridge.playSound()
        assertTrue(bridge.mediaPlayer!!.isPlaying)
    }

    @Test
    fun showToastShowsText() {
        bridge.showToast("hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun vibrateVibratesForGivenTime() {
        bridge.vibrate(300)
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        assertEquals(300L, shadowOf(vibrator).milliseconds)
    }

    @Test
    fun reCaptchaCallbackLogsToken() {
        bridge.reCaptchaCallbackInAndroid("abc")
        // The logged message is "token" followed directly by the token.
        assertTrue(ShadowLog.getLogsForTag("JSInterface").any { it.msg == "tokenabc" })
    }

    private fun addDemoSound() {
        // ShadowMediaPlayer plays only sources that have MediaInfo. Here the raw demo resource
        // gets a 500 ms duration and no preparation delay.
        val source = DataSource.toDataSource("android.resource://${context.packageName}/${R.raw.demo}")
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(500, 0))
    }
}
