package unnamed

import android.content.Context
import android.provider.Settings
import prod.app_go678usdf4.com.R
import java.util.UUID

/** The device's ids: a UUID made once and kept in the app's preferences, and ANDROID_ID or else that UUID. */
class DeviceIdentity(context: Context) {
    init {
        // Class lock: uuid is shared by every instance, so it is read or made only once.
        synchronized(DeviceIdentity::class.java) {
            if (uuid == null) {
                val prefs = context.getSharedPreferences(context.getString(R.string.app_preference), Context.MODE_PRIVATE)
                val saved = prefs.getString("device_uuid", null)
                // A saved UUID wins, so the id survives restarts. A new one is written to the
                // preferences as soon as it is made.
                uuid = if (saved != null) UUID.fromString(saved) else UUID.randomUUID().also {
                    prefs.edit().putString("device_uuid", it.toString()).apply()
                }
            }
            // Read again on every construction; falls back to the UUID when ANDROID_ID is null.
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: uuid.toString()
        }
    }

    companion object {
        @JvmField var uuid: UUID? = null
        @JvmField var deviceId: String? = null
    }
}
