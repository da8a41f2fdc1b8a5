package asil.music

import android.os.Build

/*
 * Implementación de la clase Platform para Android.
 */

class AndroidPlatform : Platform {
    /**
     * Computed once per instance; SDK_INT is the numeric API level, not the release name.
     */
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
