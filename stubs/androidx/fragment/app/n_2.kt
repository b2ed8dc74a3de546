// Stand-in for an obfuscated androidx fragment class, n_2: WebAppInterface extends it and uses
// nothing of it, so no build or run tells which class it stands for.
package androidx.fragment.app

open class n_2
