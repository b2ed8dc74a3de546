/*
 * Checks, under Robolectric, the roles that AppConfigManager takes on through its different
 * constructors: saving settings to the default shared preferences, looking up strings by name,
 * file locks, posting events to a Handler, wrapping binders by descriptor, picking ad loaders by
 * entry action, relaying ad load results to an AdapterListener and accepting data. Each test
 * builds its own manager with the constructor for the role it checks. RecordingListener is the
 * fake listener for the ad tests; its onCall hook lets a test throw RemoteException at a chosen
 * call to see where reporting stops.
 */
package app.core

import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.RemoteException
import android.preference.PreferenceManager
import ads.AdLoadError
import com.adisucipto.MainActivity
import com.onesignal.OSLogger
import com.onesignal.OSTimeImpl
import com.onesignal.OneSignal
import config.AppSettings
import loaders.AppCloseAdLoader
import loaders.AppOpenAdLoader
import mediation.LoadedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import shared.AdapterListener
import shared.AdapterWrapper
import shared.EventReceiver
import shared.ListenerWrapper
import shared.OperationResult
import shared.PendingEvent
import storage.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class AppConfigManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun saveSettingsWritesEveryTypeAndResetsOfflineMode() {
        // Setting up MainActivity runs PreferenceUtils.init on the app context, so
        // PreferenceUtils.defaultInstance points at the same default preferences that prefs reads
        // below.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // OFFLINE_MODE starts out true so that the last assertion can show saveSettings writes it
        // back to false rather than leaving it alone.
        prefs.edit().putBoolean("OFFLINE_MODE", true).commit()
        val settings = AppSettings().apply {
            webUrl = "https://example.org"
            fbInterstitial = "interstitial-id"
            fbRewarded = "rewarded-id"
            adDelay = 7
            fbInterstitialDelay = 3
            fbRewardedDelay = 5
            desktopMode = true
        }

        AppConfigManager(settings, null, 1).saveSettings()

        assertEquals("https://example.org", prefs.getString("WEB_URL", null))
        assertEquals("interstitial-id", prefs.getString("FB_INTERSTITIAL", null))
        assertEquals("rewarded-id", prefs.getString("FB_REWARDED", null))
        assertEquals(7, prefs.getInt("AD_DELAY", 0))
        assertEquals(5, prefs.getInt("FB_REWARDED_DELAY", 0))
        // The desktopMode setting is stored under the key DESKTOP_MOOD.
        assertTrue(prefs.getBoolean("DESKTOP_MOOD", false))
        // The default passed here is true, so reading false proves that a false value was actually
        // stored.
        assertEquals(false, prefs.getBoolean("OFFLINE_MODE", true))
    }

    @Test
    fun getStringByNameFindsKnownNameOnly() {
        // An unknown resource name gives null instead of throwing.
        val manager = AppConfigManager(app, 0)
        assertEquals(
            app.getString(com.adisucipto.R.string.common_google_play_services_unknown_issue),
            manager.getStringByName("common_google_play_services_unknown_issue"),
        )
        assertNull(manager.getStringByName("no_such_string"))
    }

    @Test
    fun fileLockIsExclusiveUntilReleased() {
        // While the first lock on work.lock is held, a second acquire of the same name returns
        // null rather than waiting or throwing. After releaseFileLock the name can be locked
        // again, and that second lock is released at once.
        val lock = AppConfigManager.acquireFileLock(app, "work.lock")!!
        assertNull(AppConfigManager.acquireFileLock(app, "work.lock"))

        lock.releaseFileLock()

        AppConfigManager.acquireFileLock(app, "work.lock")!!.releaseFileLock()
    }

    @Test
    fun sendMessageDeliversEventWhenLooperRuns() {
        val received = mutableListOf<PendingEvent?>()
        // The receiver only appends to a list, so the test can see whether it was called and when.
        val manager = AppConfigManager(Handler(Looper.getMainLooper()), EventReceiver { received += it })
        val event = PendingEvent()

        manager.sendMessage(event)
        // sendMessage only posts to the Handler, and Robolectric's main looper runs posted work
        // only when it is idled. The receiver is therefore still empty here and gets the very same
        // event afterwards.
        assertTrue(received.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(event), received)
    }

    @Test
    fun binderIsWrappedByDescriptor() {
        // With the descriptor android.os.IMessenger, first holds a platform Messenger. The compat
        // descriptor leaves first null and keeps the same binder in a CompatMessengerWrapper in
        // second. Any other descriptor throws RemoteException.
        val messenger = AppConfigManager(binderFor("android.os.IMessenger"))
        assertTrue(messenger.first is Messenger)
        assertNull(messenger.second)

        val binder = binderFor("com.google.android.gms.iid.IMessengerCompat")
        val compat = AppConfigManager(binder)
        assertNull(compat.first)
        assertSame(binder, (compat.second as CompatMessengerWrapper).binder)

        assertThrows(RemoteException::class.java) { AppConfigManager(binderFor("other.Interface")) }
    }

    @Test
    fun adsByEntryAction() {
        // APP_CLOSE gives no loaders. APP_OPEN gives both loaders, close loader first.
        // NOTIFICATION_CLICK gives a one-item list holding getDefaultAd().
        val manager = AppConfigManager(PreferenceStore(), SilentLogger, OSTimeImpl())

        assertTrue(manager.getAdsByEntryAction(OneSignal.AppEntryAction.APP_CLOSE).isEmpty())
        val open = manager.getAdsByEntryAction(OneSignal.AppEntryAction.APP_OPEN)
        // Comparing classes checks both which loaders come back and in what order.
        assertEquals(listOf(AppCloseAdLoader::class, AppOpenAdLoader::class), open.map { it::class })
        assertEquals(listOf(manager.getDefaultAd()), manager.getAdsByEntryAction(OneSignal.AppEntryAction.NOTIFICATION_CLICK))
    }

    @Test
    fun loadedAdIsStoredBeforeListenerIsTold() {
        // The listener reads wrapper.loadedAd from inside onAdLoaded, so seen equals the ad only
        // if onConfigRequest stores it before telling the listener.
        val wrapper = AdapterWrapper(Any())
        val ad = LoadedAd()
        var seen: LoadedAd? = null
        val listener = RecordingListener { if (it == "loaded") seen = wrapper.loadedAd }

        val result = AppConfigManager(wrapper, listener).onConfigRequest(ad)

        assertSame(ad, seen)
        assertSame(listener, (result as ListenerWrapper).listener)
        // A listener that throws RemoteException does not stop onConfigRequest: it still returns a
        // ListenerWrapper, and the exception is logged under the Ads tag used by AdLogger.
        val failing = RecordingListener { throw RemoteException("gone") }
        assertNotNull(AppConfigManager(AdapterWrapper(Any()), failing).onConfigRequest(ad) as ListenerWrapper)
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.throwable is RemoteException })
    }

    @Test
    fun loadFailureIsReportedThreeWaysUntilRemoteException() {
        // Trace for code 3, "no fill", "ads": onAdFailedToLoad gets the Bundle from toErrorInfo
        // and is recorded as "failed 3 no fill ads". Next comes onAdFailedToLoadWithMessage,
        // recorded as "message 3 no fill", then onAdFailedToLoadWithCode, recorded as "code 3".
        val error = AdLoadError(3, "no fill", "ads")
        val listener = RecordingListener {}
        AppConfigManager(AdapterWrapper(Any()), listener).onAdLoadFailed(error)
        assertEquals(listOf("failed 3 no fill ads", "message 3 no fill", "code 3"), listener.calls)
        assertTrue(ShadowLog.getLogsForTag("Ads").any { it.msg.contains("ErrorCode = 3. ErrorMessage = no fill") })

        // Throwing at the message call shows that a RemoteException ends the sequence. The
        // throwing call is still recorded, but the code call never comes.
        val cut = RecordingListener { if (it.startsWith("message")) throw RemoteException() }
        AppConfigManager(AdapterWrapper(Any()), cut).onAdLoadFailed(error)
        assertEquals(listOf("failed 3 no fill ads", "message 3 no fill"), cut.calls)
    }

    @Test
    fun onDataReceivedAcceptsOnlyOperationResult() {
        // An OperationResult is accepted, while a String fails the cast inside onDataReceived with
        // ClassCastException.
        val manager = AppConfigManager(null, null, 7)
        manager.onDataReceived(OperationResult())
        assertThrows(ClassCastException::class.java) { manager.onDataReceived("result") }
    }

    /** The loaders only hold their logger. */
    private object SilentLogger : OSLogger {
        override fun verbose(message: String) {}
        override fun debug(message: String) {}
        override fun info(message: String) {}
        override fun warning(message: String) {}
        override fun error(message: String) {}
        override fun error(message: String, throwable: Throwable) {}
    }

    /**
     * attachInterface with a null owner sets only the descriptor, which is what the manager is
     * given to choose a wrapper.
     */
    private fun binderFor(descriptor: String) = Binder().apply { attachInterface(null, descriptor) }

    /** Records each call in order, then runs onCall, which may throw. */
    private class RecordingListener(private val onCall: (String) -> Unit) : AdapterListener {
        /**
         * The order of entries is the order of the calls, which the failure test compares against.
         */
        val calls = mutableListOf<String>()

        private fun record(call: String) {
            // The call is added before onCall runs, so a call whose onCall throws still shows up
            // in calls.
            calls += call
            onCall(call)
        }

        override fun onAdLoaded() = record("loaded")

        /**
         * The string uses the same three Bundle keys that AdLoadError.toErrorInfo writes.
         */
        override fun onAdFailedToLoad(errorInfo: Bundle) = record(
            "failed ${errorInfo.getInt("code")} ${errorInfo.getString("message")} ${errorInfo.getString("domain")}",
        )

        override fun onAdFailedToLoadWithMessage(code: Int, message: String) = record("message $code $message")

        override fun onAdFailedToLoadWithCode(code: Int) = record("code $code")
    }
}
