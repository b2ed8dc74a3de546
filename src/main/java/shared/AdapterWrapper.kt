package shared

import mediation.LoadedAd

/** A mediation adapter and, once it has loaded one, its ad. */
class AdapterWrapper(val adapter: Any) {
    /**
     * Null until a load succeeds, and set before the listener hears onAdLoaded.
     */
    var loadedAd: LoadedAd? = null
}
