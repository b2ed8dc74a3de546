package loaders

import com.onesignal.OSLogger
import com.onesignal.OSTime
import shared.TrackerDataRepository

/** Loads the ad shown when the app closes. */
class AppCloseAdLoader(repository: TrackerDataRepository, logger: OSLogger, timeProvider: OSTime) :
    AdLoader(repository, logger, timeProvider)
