package loaders

import com.onesignal.h0_2
import com.onesignal.n1_2
import shared.TrackerDataRepository

/** Loads the ad shown when the app opens. */
class AppOpenAdLoader(repository: TrackerDataRepository, logger: n1_2, timeProvider: h0_2) :
    AdLoader(repository, logger, timeProvider)
