package mediation

import ads.AdLoadError

/** Told by a mediation adapter how its ad load ended. */
interface AdLoadCallback {
    /** The ad (a LoadedAd) has loaded; returns the callback for the ad's later events. */
    fun onConfigRequest(message: Any?): Any

    fun onAdLoadFailed(error: AdLoadError)
}
