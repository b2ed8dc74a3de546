// Stand-in for OneSignal's obfuscated time provider h0_2 (no package holds that name): the ad
// loaders take one, and nothing of it is called.
package com.onesignal

class h0_2
