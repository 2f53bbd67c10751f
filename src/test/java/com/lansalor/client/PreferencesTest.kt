/*
 * Opens settings from the main menu of a returning user and drives the preferences as a user
 * would. It uses change listeners, switch and entry clicks, the toolbar's back button, the
 * advanced header and the account entry. Checks cover range checks on number fields, lists filled
 * from the device's camera modules and GPS, the background-recording notice, voice notes needing a
 * speech recognizer, showing and hiding advanced settings, forcing a rules download, and signing
 * out. openSettings must run first; it sets both main and settings.
 */
package com.lansalor.client

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.RecognitionService
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreference
import com.lansalor.client.activities.WelcomeActivity
import com.lansalor.client.fragments.PreferencesFragment
import com.lansalor.client.fragments.RecorderFragment
import com.lansalor.client.utils.CameraUtility
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PreferencesTest : AppTest() {
    private lateinit var main: Activity
    private lateinit var settings: PreferencesFragment

    private fun openSettings(vararg permissions: String) {
        AppHost.returningUser(*permissions)
        main = AppHost.launch()
        settings = AppHost.openFromMenu(main, R.id.button_menu_settings)
    }

    /**
     * Looks a preference up by its key's string resource. !! fails if the key is not on the
     * screen, and T is the caller's choice, so a wrong type throws ClassCastException.
     */
    private fun <T : Preference> pref(key: Int): T = settings.findPreference(main.getString(key))!!

    /**
     * Reads straight from the default shared preferences, so it shows what was persisted, or null
     * if nothing was.
     */
    private fun stored(key: Int): String? = PreferenceManager.getDefaultSharedPreferences(main).getString(main.getString(key), null)

    /** What the preference's own editor does when the user confirms a value. */
    private fun enter(key: Int, value: String) {
        val preference = pref<EditTextPreference>(key)
        // The change listener decides first. When it returns false the text is not set, so a
        // refused value leaves the stored one as it was.
        if (preference.callChangeListener(value)) preference.text = value
    }

    @Test
    fun numericSettingsRefuseValuesOutsideTheirRangeAndCellularAdjustsTheUploadSize() {
        openSettings()
        // the interval's editor is a number field, and emptying it is refused like a value out of range
        pref<EditTextPreference>(R.string.pref_recording_interval_key).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The latest dialog is the editor the click opened.
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        val field = editor.findViewById<EditText>(android.R.id.edit)!!
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.inputType)
        field.setText("")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The message is formatted with the range 1 to 100, and the stored value stays "5", the
        // value from before the edit.
        assertEquals(main.getString(R.string.pref_recording_interval_message, 1, 100), AppHost.dialogMessage())
        assertEquals("5", stored(R.string.pref_recording_interval_key))
        ShadowDialog.getLatestDialog().dismiss()

        // 1000 is above 100 and is refused like the empty field; 10 is inside the range and is
        // stored.
        enter(R.string.pref_recording_interval_key, "1000")
        assertEquals(main.getString(R.string.pref_recording_interval_message, 1, 100), AppHost.dialogMessage())
        assertEquals("5", stored(R.string.pref_recording_interval_key))
        ShadowDialog.getLatestDialog().dismiss()
        enter(R.string.pref_recording_interval_key, "10")
        assertEquals("10", stored(R.string.pref_recording_interval_key))

        // the minimum speed may not pass the maximum
        enter(R.string.pref_recording_speedmax_key, "50")
        enter(R.string.pref_recording_speed_key, "60")
        // With the maximum set to 50, the minimum's range becomes 0 to 50, so 60 is refused.
        assertEquals(main.getString(R.string.pref_recording_speed_message, 0, 50), AppHost.dialogMessage())
        ShadowDialog.getLatestDialog().dismiss()

        enter(R.string.pref_upload_size_key, "500")
        assertEquals("500", stored(R.string.pref_upload_size_key))
        // Toggling the cellular switch brings the stored size of 500 back to the default. This
        // happens asynchronously, hence the wait, and the toast names the new size.
        pref<SwitchPreference>(R.string.pref_upload_cellular_key).performClick()
        AppHost.waitUntil("size adjusted") { stored(R.string.pref_upload_size_key) == main.getString(R.string.pref_upload_size_default) }
        assertEquals(main.getString(R.string.pref_upload_size_adjusted, main.getString(R.string.pref_upload_size_default)),
            ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cameraAndGpsListsComeFromTheDevice() {
        openSettings()
        // single() fails unless the device reports exactly one camera module.
        val module = CameraUtility.modules.single()
        val modules = pref<ListPreference>(R.string.pref_camera_module_key)
        assertEquals(listOf(module.name), modules.entries.map { it.toString() })
        assertEquals(module.name, modules.summary)
        val resolutions = pref<ListPreference>(R.string.pref_camera_resolution_key)
        assertEquals(module.configurations.map { it.name }, resolutions.entries.map { it.toString() })
        val mode = pref<ListPreference>(R.string.pref_camera_mode_key)
        // The mode is set through its listener, and the summary then follows the entry at index 1.
        if (mode.callChangeListener("1")) mode.value = "1"
        assertEquals(mode.entries[1], mode.summary)
        assertEquals(listOf("internal"), pref<ListPreference>(R.string.pref_recording_gps_module_key).entries.map { it.toString() })
        assertEquals("driver@login.example", pref<Preference>(R.string.pref_upload_account_key).summary)
        assertEquals(main.getString(R.string.pref_upload_environment_value_1), pref<Preference>(R.string.pref_upload_environment_key).summary)
        assertEquals(DataManager.instanceId, pref<Preference>(R.string.pref_application_instanceid_key).summary)
        pref<SwitchPreference>(R.string.pref_logging_persist_key).performClick()
        // Clicking the persist switch turns LogManager.persist on.
        assertTrue(com.lansalor.client.utils.LogManager.persist)
    }

    @Test
    fun turningBackgroundRecordingOnShowsItsNoticeOnceOnTheToolbarsBack() {
        openSettings()
        // Switching background recording on shows nothing yet; the notice appears only when
        // leaving through the toolbar's navigation button, found as its first ImageButton child.
        pref<SwitchPreference>(R.string.pref_recording_background_key).performClick()
        val toolbar = settings.requireView().findViewById<Toolbar>(R.id.preferences_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val notice = main.getString(R.string.preferences_background_message)
        assertEquals(notice, AppHost.dialogMessage())
        // Exactly one shown dialog carries the notice.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == notice })
        AppHost.waitUntil("back on the recorder") { AppHost.fragment(main) is RecorderFragment }
    }

    @Test
    fun voiceNotesNeedASpeechRecognizerAndTheMicrophonePermission() {
        openSettings()
        val voiceNotes = pref<SwitchPreference>(R.string.pref_recording_voicenotes_key)
        voiceNotes.performClick()
        // Without a speech recognizer the switch is refused, shows its message and stays off.
        assertEquals(main.getString(R.string.pref_recording_voicenotes_message), AppHost.dialogMessage())
        assertFalse(voiceNotes.isChecked)
        ShadowDialog.getLatestDialog().dismiss()

        // The recognizer is registered both as a resolvable intent and as a service, after which
        // the switch turns on.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } })
        shadowOf(main.packageManager).addServiceIfNotPresent(ComponentName("speech", "Recognizer"))
        voiceNotes.performClick()
        assertTrue(voiceNotes.isChecked)
        settings.handleBack()
        // Leaving settings after the change starts WelcomeActivity.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun advancedSettingsToggleAndRulesRefresh() {
        openSettings()
        val advanced = settings.findPreference<Preference>(main.getString(R.string.pref_upload_advanced_category_key))!!
        // The advanced category starts hidden.
        assertFalse(advanced.isVisible)
        // The header's arrow view only exists once its row is scrolled into view and bound.
        settings.scrollToPreference(main.getString(R.string.pref_upload_advanced_key))
        AppHost.waitUntil("advanced header on screen") { settings.listView.findViewById<android.view.View>(R.id.arrow) != null }
        val arrow = settings.listView.findViewById<android.view.View>(R.id.arrow)
        pref<Preference>(R.string.pref_upload_advanced_key).performClick()
        assertTrue(advanced.isVisible)
        // The arrow's scaleY is 1 while the section is open and -1 when closed, flipping it
        // vertically.
        assertEquals(1f, arrow.scaleY)
        pref<Preference>(R.string.pref_upload_advanced_key).performClick()
        assertFalse(advanced.isVisible)
        assertEquals(-1f, arrow.scaleY)

        // The flag is reset first so the assertion proves the click set it.
        RecordingRulesManager.forceDownload = false
        pref<Preference>(R.string.pref_geofences_key).performClick()
        assertTrue(RecordingRulesManager.forceDownload)
        assertTrue(ShadowToast.shownToastCount() > 0)
    }

    @Test
    fun signOutFromTheAccountOrCancel() {
        openSettings()
        pref<Preference>(R.string.pref_upload_account_key).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        // The account entry opens the sign-out dialog. Cancel closes it and starts nothing.
        assertEquals(main.getString(R.string.login_message_reason_signout), dialog.findViewById<android.widget.TextView>(R.id.login_message).text.toString())
        dialog.findViewById<Button>(R.id.login_button_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(main).nextStartedActivity)

        pref<Preference>(R.string.pref_upload_account_key).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.login_button_submit).performClick()
        // Back while the sign-out is pending does nothing
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // peekNextStartedActivity leaves the intent queued while polling.
        AppHost.waitUntil("back at the welcome screens") { shadowOf(main).peekNextStartedActivity()?.component?.className == WelcomeActivity::class.java.name }
        // The sign-out clears the account and finishes the main screen.
        assertNull(AuthManager.account)
        assertTrue(main.isFinishing)
    }
}
