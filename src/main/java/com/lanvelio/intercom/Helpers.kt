package com.lanvelio.intercom

import android.content.SharedPreferences
import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.util.UUID

/**
 * A stable device id: this install's own (getDeviceId) or a terminal's, read from its TXT record
 * (ClientController.parseKeyInfo).
 */
class DeviceId(val id: String)

/** The id of this install, made once and kept in the preferences. */
fun getDeviceId(activity: MainActivity): DeviceId {
    val preferences = activity.preferences!!
    val id = preferences.getString("DeviceId", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("DeviceId", it).apply() }
    return DeviceId(id)
}

/** The stored string, or defaultValue when it is missing or blank. */
fun SharedPreferences.nonBlankStringPreference(key: String, defaultValue: String): String =
    getString(key, null)?.takeIf { it.isNotBlank() } ?: defaultValue

/** A QR code image of this text. */
fun String.qrBitmap(): Bitmap = BarcodeEncoder().encodeBitmap(this, BarcodeFormat.QR_CODE, 512, 512)
