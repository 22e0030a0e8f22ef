/*
 * Shows the shared log and starts or stops the TTS service. The buttons send one intent for the
 * service, and a listener installed on AppLogger redraws the whole buffer on the UI thread
 * whenever a line is logged or the buffer is cleared.
 */
package home.wyoming_android_tts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.*
import android.widget.*

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val logTextView = findViewById<TextView>(R.id.logTextView)
        val logScrollView = findViewById<ScrollView>(R.id.logScrollView)
        val serviceIntent = Intent(this, WyomingTtsService::class.java)
        findViewById<View>(R.id.buttonStartService).setOnClickListener { startForegroundService(serviceIntent) }
        findViewById<View>(R.id.buttonStopService).setOnClickListener { stopService(serviceIntent) }
        // This replaces any earlier listener, so only the newest activity is updated. Log calls
        // can come from the service's IO threads, so the update is posted to the UI thread. The
        // scroll is posted again so that it runs after the new text has been set.
        AppLogger.listener = {
            runOnUiThread {
                logTextView.text = AppLogger.lines.toString()
                logScrollView.post { logScrollView.fullScroll(View.FOCUS_DOWN) }
            }
        }
        findViewById<View>(R.id.buttonClearLogs).setOnClickListener {
            AppLogger.lines.setLength(0)
            AppLogger.listener?.invoke()
        }
        // Draws the lines that were logged before this activity was created.
        AppLogger.listener?.invoke()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_settings) return super.onOptionsItemSelected(item)
        startActivity(Intent(this, SettingsActivity::class.java))
        return true
    }
}
