package shared

import storage.PreferenceStore

/** The tracker data that both ad loaders of AppConfigManager's role 10 read. */
class TrackerDataRepository(val store: PreferenceStore)
