/*
 * Lists the audio input choices, each with a stored key and a display label. A null or unknown
 * stored key falls back to AUTO.
 */
package com.jalrevel.rtmpcamera

enum class AudioInputMode(val storedValue: String, val displayName: String) {
    AUTO("auto", "Tự động (ưu tiên Bluetooth)"),
    PHONE("phone", "Mic điện thoại"),
    BLUETOOTH("bluetooth", "Mic Bluetooth");

    companion object {
        fun fromStoredValue(value: String?): AudioInputMode =
            entries.firstOrNull { it.storedValue == value } ?: AUTO
    }
}
