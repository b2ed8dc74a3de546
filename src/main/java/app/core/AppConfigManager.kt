/*
 * Packs several unrelated roles into one class. The constructor picks the role, records it in type
 * and fills the two untyped slots first and second. Every method casts those slots back to the
 * types its own role stored, so a method called on an instance built by another constructor fails
 * with a ClassCastException or NullPointerException. The roles cover resource string lookup by
 * name, posting events to a Handler, wrapping a binder messenger, a registry of app-open and
 * app-close ad loaders, and a mediation adapter bridge that passes load results to a listener. Two
 * more roles are a file lock, created by acquireFileLock and freed by releaseFileLock, and
 * saveSettings, which copies an AppSettings held in first into shared preferences.
 */
package app.core

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.IBinder
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import com.adisucipto.R
import com.onesignal.OSLogger
import com.onesignal.OSTime
import com.onesignal.OneSignal
import ads.AdLoadError
import config.AppSettings
import keys.AdKeys
import loaders.AdLoader
import loaders.AppCloseAdLoader
import loaders.AppOpenAdLoader
import logging.AdLogger
import mediation.AdLoadCallback
import mediation.LoadedAd
import shared.AdapterListener
import shared.AdapterWrapper
import shared.DataCallback
import shared.EventReceiver
import shared.ListenerWrapper
import shared.OperationResult
import shared.PendingEvent
import shared.ResultHolder
import shared.TrackerDataRepository
import storage.PreferenceStore
import support.ResultCallbackAdapter
import utility.PreferenceUtils
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap

/**
 * The override methods come from the AdLoadCallback and DataCallback interfaces, and only
 * instances built by the matching constructor can serve them.
 */
class AppConfigManager : AdLoadCallback, DataCallback {
    /**
     * The role number is fixed at construction: 0 for the binder, 2 for the handler, 3 for the
     * adapter bridge, 5 for the result holder, 10 for the loader map and 9 when built by
     * acquireFileLock. The context constructor and the generic constructor store whatever value
     * they are given. Among the methods, only onDataReceived reads it.
     */
    @JvmField
    val type: Int
    /**
     * The primary slot. Depending on the role it holds the Resources, Handler, Messenger, loader
     * map, AdapterListener, FileChannel or AppSettings, and it stays null in some roles.
     */
    @JvmField
    var first: Any? = null
    /**
     * The secondary slot, paired with first. It holds the resource package name, Context,
     * EventReceiver, compat messenger, tracker repository, AdapterWrapper or FileLock.
     */
    @JvmField
    var second: Any? = null

    constructor() {
        // In role 5 the adapter is built over the very ResultHolder stored in first, so both slots
        // refer to one shared holder.
        this.type = 5
        // The holder is created first because the adapter on the next line needs it as its
        // argument.
        this.first = ResultHolder()
        this.second = ResultCallbackAdapter(this.first as ResultHolder, 12)
    }
    constructor(context: Context, type: Int) {
        // Role 12 keeps only the Context in second and leaves first null. getStringByName
        // therefore cannot be used on such an instance.
        this.type = type
        if (type != 12) {
            Objects.requireNonNull(context, "null reference")
            // For every other role, first keeps the Resources and second keeps the package name
            // that owns a known string resource. getStringByName later passes both to
            // getIdentifier.
            val resources = context.resources
            this.first = resources
            // getResourcePackageName resolves the package of that resource id. Lookups by name are
            // then scoped to the package that really holds the app's strings.
            this.second = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue)
        } else {
            this.second = context
        }
    }
    constructor(handler: Handler, receiver: EventReceiver) {
        this.type = 2
        // The handler is checked eagerly, so a missing one fails here rather than later, when
        // sendMessage posts to it.
        Objects.requireNonNull(handler)
        this.first = handler
        this.second = receiver
    }
    @Throws(RemoteException::class)
    constructor(binder: IBinder) {
        this.type = 0
        // Reading the descriptor is itself a binder call, which is why this constructor declares
        // RemoteException.
        val interfaceDescriptor = binder.interfaceDescriptor
        // After this branch, exactly one slot is non-null: first holds a platform Messenger, or
        // second holds the compat wrapper. Code using this role must test which one is present.
        if ("android.os.IMessenger" == interfaceDescriptor) {
            this.first = Messenger(binder)
            this.second = null
        } else {
            if ("com.google.android.gms.iid.IMessengerCompat" != interfaceDescriptor) {
                // Any other descriptor is logged and rejected with a RemoteException, so no
                // half-initialised instance is ever returned.
                Log.w("MessengerIpcClient", "Invalid interface descriptor: $interfaceDescriptor")
                throw RemoteException()
            }
            this.second = CompatMessengerWrapper(binder)
            this.first = null
        }
    }
    constructor(preferences: PreferenceStore, logger: OSLogger, timeProvider: OSTime) {
        this.type = 10
        // A ConcurrentHashMap lets the loader lookups run from several threads without extra
        // locking.
        val map = ConcurrentHashMap<Any, Any>()
        this.first = map
        // One repository is shared by both loaders below, so they read and write the same tracker
        // data.
        val repository = TrackerDataRepository(preferences)
        this.second = repository
        // The map is filled once here and never changed afterwards. getDefaultAd and getOpenAd
        // depend on these two keys being present.
        map[AdKeys.APP_OPEN_AD] = AppOpenAdLoader(repository, logger, timeProvider)
        map[AdKeys.APP_CLOSE_AD] = AppCloseAdLoader(repository, logger, timeProvider)
    }
    constructor(adapterWrapper: AdapterWrapper, listener: AdapterListener) {
        // Role 3 puts the wrapper in second and the listener in first. onConfigRequest and
        // onAdLoadFailed rely on this placement.
        this.type = 3
        this.second = adapterWrapper
        this.first = listener
    }
    /**
     * Generic form: the caller picks the role number and both slots directly; acquireFileLock uses
     * it with type 9 to hold a channel and its lock.
     */
    constructor(first: Any?, second: Any?, type: Int) {
        // All three values are stored unchecked, so the caller must make the slot types match the
        // methods it later calls.
        this.type = type
        this.first = first
        this.second = second
    }

    /**
     * Called with a loaded mediation ad. The ad is stored on the wrapper before the listener is
     * told, so the listener can already read it during onAdLoaded.
     */
    override fun onConfigRequest(message: Any?): Any {
        // Any message that is not a LoadedAd makes this cast throw before the wrapper or the
        // listener is touched.
        val ad = message as LoadedAd
        try {
            (this.second as AdapterWrapper).loadedAd = ad
            (this.first as AdapterListener).onAdLoaded()
        } catch (e: RemoteException) {
            // A RemoteException from the listener is only logged. The method still returns a
            // wrapper around the same listener.
            AdLogger.logException("", e)
        }
        // The returned ListenerWrapper wraps the listener from first, whether or not the
        // notification succeeded.
        return ListenerWrapper(this.first as AdapterListener)
    }
    /**
     * Builds the loaders to run for an app entry action. APP_CLOSE gives an empty list. APP_OPEN
     * gives the loader from getOpenAd followed by the one from getDefaultAd. Any other action
     * gives only the getDefaultAd loader.
     */
    fun getAdsByEntryAction(entryAction: OneSignal.AppEntryAction): List<AdLoader> {
        val adsToLoad = ArrayList<AdLoader>()
        // An early return here means nothing is loaded at all when the app is closing.
        if (entryAction == OneSignal.AppEntryAction.APP_CLOSE) {
            return adsToLoad
        }
        // open is null for every action except APP_OPEN, which is the only case the null check
        // below filters out.
        val open = if (entryAction == OneSignal.AppEntryAction.APP_OPEN) getOpenAd() else null
        if (open != null) {
            adsToLoad.add(open)
        }
        // The getDefaultAd loader is always added last, so for APP_OPEN the list has two entries
        // in that order.
        adsToLoad.add(getDefaultAd())
        return adsToLoad
    }
    fun getDefaultAd(): AdLoader {
        // Reads the map built by the role-10 constructor. The !! throws if the key was never
        // stored.
        return (first as ConcurrentHashMap<*, *>)[AdKeys.APP_OPEN_AD].let { ad ->
            ad!! as AdLoader
        }
    }
    fun getOpenAd(): AdLoader {
        // Uses the same lookup as getDefaultAd but with the other key, and fails the same way if
        // that key is missing.
        return (first as ConcurrentHashMap<*, *>)[AdKeys.APP_CLOSE_AD].let { ad ->
            ad!! as AdLoader
        }
    }
    /**
     * Reports a failed mediation load. It writes one log line, then calls the listener's three
     * failure callbacks in a fixed order: the error info, then the code with the message, then the
     * code alone.
     */
    override fun onAdLoadFailed(error: AdLoadError) {
        try {
            // canonicalName can be null for anonymous or local adapter classes. The log line then
            // contains the text null.
            val canonicalName = (second as AdapterWrapper).adapter.javaClass.canonicalName
            // For an error with code 3, the log carries code 3, its message and domain, and all
            // three callbacks below receive that same code.
            AdLogger.logMessage("${canonicalName}failed to load mediation ad: ErrorCode = ${error.code}. ErrorMessage = ${error.message}. ErrorDomain = ${error.domain}")
            (first as AdapterListener).onAdFailedToLoad(error.toErrorInfo())
            (first as AdapterListener).onAdFailedToLoadWithMessage(error.code, error.message)
            (first as AdapterListener).onAdFailedToLoadWithCode(error.code)
        } catch (e: RemoteException) {
            // A RemoteException from one callback ends the sequence, so the callbacks after it are
            // not called.
            AdLogger.logException("", e)
        }
    }

    override fun onDataReceived(message: Any?) {
        // Both variants only check the type of the result.
        when (this.type) {
            // A null or differently typed message makes the cast throw in either branch.
            7 -> { message as OperationResult }
            else -> { message as OperationResult }
        }
    }

    // Every value of the settings is written to the preferences and committed right away.
    fun saveSettings() {
        (first as AppSettings?)?.packageName?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            // The shared PreferenceUtils instance is created lazily from defaultInstance before
            // each write, so the first write still works if nothing set it up earlier.
            val prefs = PreferenceUtils.instance as PreferenceUtils
            // Null string fields are skipped, so their stored values keep whatever was saved
            // before.
            prefs.getEditor().putString("PACKAGE_NAME", value)
            // Each value is committed by itself. A failure partway through leaves the earlier keys
            // already saved.
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.configureFor?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            // If first holds something other than AppSettings, this cast throws. Of the
            // constructors shown, only the generic one can put an AppSettings there.
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("CONFIGURE_FOR", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.webUrl?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("WEB_URL", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.toolbar?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("TOOLBAR", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.navigation?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("NAVIGATION", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.leftMenu?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("LEFT_MENU", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.rightMenu?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("RIGHT_MENU", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.appTheme?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("APP_THEME", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.loader?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("LOADER", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.errorText?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("ERROR_TEXT", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.errorTitle?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("ERROR_TITLE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.aboutText?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("ABOUT_TEXT", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.aboutEmail?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("ABOUT_EMAIL", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.aboutMobile?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("ABOUT_MOBILE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.aboutWebsite?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("ABOUT_WEBSITE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.loaderText?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("LOADER_TEXT", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.noInternetTitle?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("NO_INTERNET_TITLE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.noInternetDetails?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("NO_INTERNET_DETAILS", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.menuHeaderTitle?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("MENU_HEADER_TITLE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.menuHeaderDetails?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("MENU_HEADER_DETAILS", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.tryAgainText?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("TRY_AGAIN_TEXT", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            // Int and boolean fields are written whenever the settings object exists, even when
            // they hold their default value. Only the string fields check for null.
            prefs.getEditor().putInt("LOADER_DELAY", settings.loaderDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("NO_INTERNET_INTERVAL", settings.noInternetInterval)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.admobId?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            // The ad unit values are stored as plain strings under fixed key names, and readers
            // must use these exact names.
            prefs.getEditor().putString("ADMOB_ID", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            // The delay values are stored exactly as given, with no range check, so zero or
            // negative numbers pass through unchanged.
            prefs.getEditor().putInt("AD_DELAY", settings.adDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("BANNER_AD_DELAY", settings.bannerAdDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("INTERSTITIAL_AD_DELAY", settings.interstitialAdDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("REWARDED_AD_DELAY", settings.rewardedAdDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.banner?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("BANNER", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.interstitial?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("INTERSTITIAL", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.rewarded?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("REWARDED", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.fbAdId?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("FB_AD_ID", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("FB_AD_DELAY", settings.fbAdDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("FB_BANNER_DELAY", settings.fbBannerDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("FB_INTERSTITIAL_DELAY", settings.fbInterstitialDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putInt("FB_REWARDED_DELAY", settings.fbRewardedDelay)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.fbBanner?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("FB_BANNER", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.fbInterstitial?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("FB_INTERSTITIAL", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.fbRewarded?.let { value ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putString("FB_REWARDED", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            // The upload and web view switches are written one key at a time, in the same order as
            // the calls.
            prefs.getEditor().putBoolean("FILE_UPLOAD", settings.fileUpload)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putBoolean("PHOTO_UPLOAD", settings.photoUpload)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putBoolean("CAMERA_PHOTO_UPLOAD", settings.cameraPhotoUpload)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putBoolean("MULTIPLE_FILE_UPLOAD", settings.multipleFileUpload)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putBoolean("JAVASCRIPT", settings.javascript)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            if (PreferenceUtils.instance == null) PreferenceUtils.instance = PreferenceUtils.defaultInstance
            val prefs = PreferenceUtils.instance as PreferenceUtils
            prefs.getEditor().putBoolean("WEBSITE_ZOOM", settings.websiteZoom)
            prefs.getEditor().commit()
        }
        // From here on, writes go through defaultInstance.getInstance() instead of the lazily set
        // shared instance.
        val utils = PreferenceUtils.defaultInstance
        val offlinePrefs = utils.getInstance()
        // OFFLINE_MODE is reset to false unconditionally. Even when first is null and no other key
        // is written, this one still is.
        offlinePrefs.getEditor().putBoolean("OFFLINE_MODE", false)
        offlinePrefs.getEditor().commit()
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            // The keys below are taken literally, including DESKTOP_MOOD and RTL_MOOD, and any
            // reader must use the same spelling.
            prefs.getEditor().putBoolean("PULL_TO_REFRESH_ENABLE", settings.pullToRefreshEnable)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            prefs.getEditor().putBoolean("DOWNLOADS_IN", settings.downloadsIn)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            prefs.getEditor().putBoolean("DESKTOP_MOOD", settings.desktopMode)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            prefs.getEditor().putBoolean("FULL_SCREEN", settings.fullScreen)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            prefs.getEditor().putBoolean("RTL_MOOD", settings.rtlMode)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            prefs.getEditor().putBoolean("SPLASH_SCREEN", settings.splashScreen)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.splashScreenType?.let { value ->
            val prefs = utils.getInstance()
            // The three splash strings are skipped when null, just like the string fields above.
            prefs.getEditor().putString("SPLASH_SCREEN_TYPE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.splashQuote?.let { value ->
            val prefs = utils.getInstance()
            prefs.getEditor().putString("SPLASH_QUOTE", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.splashFooter?.let { value ->
            val prefs = utils.getInstance()
            prefs.getEditor().putString("SPLASH_FOOTER", value)
            prefs.getEditor().commit()
        }
        (first as AppSettings?)?.let { settings ->
            val prefs = utils.getInstance()
            // PERMISSION_DIALOG is the last value saved. A caller reading preferences right after
            // saveSettings sees every commit already done.
            prefs.getEditor().putBoolean("PERMISSION_DIALOG", settings.permissionDialog)
            prefs.getEditor().commit()
        }
    }
    /**
     * The only factory here, acquireFileLock, returns an instance the caller must later free with
     * releaseFileLock.
     */
    companion object {
        /**
         * Creates or opens the named file in the app's files directory and blocks until it holds
         * an exclusive lock on the whole file. It returns a role-9 instance holding the channel
         * and the lock, or null if any step fails.
         */
        @JvmStatic
        fun acquireFileLock(context: Context, file: String): AppConfigManager? {
            // The FileChannel used for creating and locking the file.
            var channel: FileChannel? = null
            // The acquired file lock, null before being acquired.
            var lock: FileLock? = null
            // The error encountered while creating or locking the file.
            var error: Throwable? = null
            try {
                // The file is created if missing. Its contents are never read or written, since it
                // exists only to be locked.
                val lockFile = File(context.filesDir, file)
                // Opening in rw mode is needed because an exclusive lock requires a writable
                // channel.
                channel = RandomAccessFile(lockFile, "rw").channel
                // lock() waits until no other process holds the file. If this JVM already holds an
                // overlapping lock, it throws OverlappingFileLockException instead.
                lock = channel.lock()
                // The channel goes into first and the lock into second, which is the layout
                // releaseFileLock expects.
                return AppConfigManager(channel, lock, 9)
            } catch (e: IOException) {
                error = e
            } catch (e: Error) {
                // Error is caught as well, so failures such as OutOfMemoryError also lead to
                // cleanup and null rather than propagating.
                error = e
            } catch (e: OverlappingFileLockException) {
                error = e
            }
            // Failures are logged and swallowed. The caller sees only the null result.
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", error)
            // The cleanup order mirrors releaseFileLock, releasing the lock before closing the
            // channel. Errors during cleanup are ignored.
            if (lock != null) {
                try {
                    lock.release()
                } catch (ignored: IOException) {
                }
            }
            if (channel != null) {
                try {
                    channel.close()
                } catch (ignored: IOException) {
                }
            }
            // A null result means the caller is running without the lock.
            return null
        }
    }

    /**
     * Looks up a string resource by name in the package stored in second. It needs the Resources
     * and package name set up by the context constructor for any type other than 12.
     */
    fun getStringByName(name: String?): String? {
        val id = (first as Resources).getIdentifier(name, "string", second as String?)
        // getIdentifier returns 0 when no string of that name exists. For example, an undefined
        // name gives 0, and this returns null instead of throwing.
        return if (id == 0) null else (first as Resources).getString(id)
    }
    /**
     * Undoes acquireFileLock. It first releases the lock, then closes the channel, which other
     * processes waiting on the file can see.
     */
    fun releaseFileLock() {
        try {
            (second as FileLock).release()
            (first as FileChannel).close()
        } catch (e: IOException) {
            // An IOException here is only logged. If release throws, the close call after it in
            // the same try block is skipped.
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Hands the event to the handler from the role-2 constructor. It returns right away, and the
     * DispatchRunnable later runs on that handler's thread with this instance and the event.
     */
    fun sendMessage(message: PendingEvent?) {
        (first as Handler).post(DispatchRunnable(this, message, 2, null))
    }

}
