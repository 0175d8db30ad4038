// Stand-in for the ads host's API (com.google.android.gms.ads), which no registry here serves:
// only the members that the adapter calls.
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String)

class AdSize(val width: Int, val height: Int)
