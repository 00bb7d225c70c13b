package com.fenbera.w2u

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageButton

/**
 * Settings of the map screen: explains why the location permission is asked and opens this app's
 * system settings page, where the permission is changed.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val changeLocationPermissionButton = findViewById<Button>(R.id.change_location_permission_button)!!
        changeLocationPermissionButton.setOnClickListener {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }
        val closeSettingsButton = findViewById<ImageButton>(R.id.close_settings_button)!!
        closeSettingsButton.setOnClickListener {
            finish()
        }
    }
}
