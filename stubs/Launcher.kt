// Stand-in for the Android device: opens MainActivity, presses Start, does the system's part until stopped.
package home.wyoming_android_tts

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.buttonStartService).performClick()
        val system = shadowOf(activity.application)
        var service: ServiceController<WyomingTtsService>? = null
        while (true) {
            system.nextStartedService?.let {
                service = (service ?: Robolectric.buildService(WyomingTtsService::class.java, it).create()).startCommand(0, 1)
            }
            system.nextStoppedService?.let { service?.destroy(); service = null }
            // Every started activity is built as SettingsActivity, whatever the intent names,
            // whereas Android launches the component the intent names.
            system.nextStartedActivity?.let { Robolectric.buildActivity(SettingsActivity::class.java, it).setup() }
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }
}
