package storage

/** The store behind the ad tracker data (role 10 of AppConfigManager). */
class PreferenceStore
