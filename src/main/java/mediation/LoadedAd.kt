package mediation

/** An ad that a mediation adapter has loaded. */
class LoadedAd
