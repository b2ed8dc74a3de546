package shared

/** Takes the data of a finished operation; AppConfigManager accepts only an OperationResult. */
interface DataCallback {
    /**
     * AppConfigManager throws ClassCastException for anything but an OperationResult.
     */
    fun onDataReceived(message: Any?)
}
