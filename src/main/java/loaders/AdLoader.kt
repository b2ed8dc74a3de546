package loaders

import com.onesignal.h0_2
import com.onesignal.n1_2
import shared.TrackerDataRepository

/** A loader of one kind of ad, built on the shared tracker data, a logger and a time provider. */
abstract class AdLoader(
    val repository: TrackerDataRepository,
    val logger: n1_2,
    val timeProvider: h0_2,
)
