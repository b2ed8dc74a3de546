package support

import shared.ResultHolder

/** Wraps a ResultHolder with a code (role 5 of AppConfigManager). */
class ResultCallbackAdapter(val holder: ResultHolder, val code: Int)
