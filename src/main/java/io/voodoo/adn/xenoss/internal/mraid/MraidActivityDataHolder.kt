/*
 * Static slots that the started screen reads. The activity and the controller sit behind
 * WeakReferences, so they read back as null once nothing else holds them, while the options stay
 * strongly held until overwritten.
 */
package io.voodoo.adn.xenoss.internal.mraid

import android.app.Activity
import io.voodoo.adn.xenoss.internal.AdWebViewOptions
import java.lang.ref.WeakReference
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** What [MraidActivity] shows, handed over from [MraidActivity.show] to the activity that it starts. */
internal object MraidActivityDataHolder {
    var weakActivity: Activity? by Weak()
    var mraidOptions: AdWebViewOptions? = null
    var weakController: MraidFullscreenController? by Weak()

    /**
     * Each assignment replaces the reference; assigning null makes later reads return null.
     */
    private class Weak<T : Any> : ReadWriteProperty<Any?, T?> {
        private var reference = WeakReference<T>(null)

        override fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            reference = WeakReference(value)
        }
    }
}
