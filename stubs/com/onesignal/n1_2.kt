// Stand-in for OneSignal's obfuscated logger n1_2 (no package holds that name): the ad loaders
// take one, and nothing of it is called.
package com.onesignal

class n1_2
