package shared

import android.os.Bundle
import android.os.RemoteException

/** The ad SDK's listener for a mediation load; it may live in another process. */
interface AdapterListener {
    /**
     * Each call may throw RemoteException when the listener's process is gone, so callers catch it
     * per call.
     */
    @Throws(RemoteException::class)
    fun onAdLoaded()

    @Throws(RemoteException::class)
    fun onAdFailedToLoad(errorInfo: Bundle)

    @Throws(RemoteException::class)
    fun onAdFailedToLoadWithMessage(code: Int, message: String)

    @Throws(RemoteException::class)
    fun onAdFailedToLoadWithCode(code: Int)
}
