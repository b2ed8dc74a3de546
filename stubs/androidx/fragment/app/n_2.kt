// Stand-in for androidx's obfuscated base class n_2 (androidx is served by no registry reached
// here); WebAppInterface extends it and calls nothing of it.
package androidx.fragment.app

open class n_2
