package com.lornebex.android.Utilities

import android.os.Bundle

/**
 * Puts every entry of the map into the bundle as a string.
 */
fun Map<String, String>.toBundle(bundle: Bundle): Bundle {
    for ((key, value) in this) {
        bundle.putString(key, value)
    }
    return bundle
}
