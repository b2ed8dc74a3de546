package keys

/** Keys of the ad loaders in AppConfigManager's role 10. */
enum class AdKeys {
    APP_OPEN_AD,
    APP_CLOSE_AD,
}
