package loaders

import com.onesignal.OSLogger
import com.onesignal.OSTime
import shared.TrackerDataRepository

/** A loader of one kind of ad, built on the shared tracker data, a logger and a time provider. */
abstract class AdLoader(
    val repository: TrackerDataRepository,
    val logger: OSLogger,
    val timeProvider: OSTime,
)
