package shared

/** Holds a result for AppConfigManager's role 5. */
class ResultHolder
