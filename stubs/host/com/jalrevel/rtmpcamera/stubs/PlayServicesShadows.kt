/*
 * Stand-in for Google Play services' QR code scanner and module installer, a host service that
 * owns the device's camera and is not on Robolectric's host. The scanner module is always present;
 * a scan gives the text the run put before the camera (ShadowGmsBarcodeScanning.inFrontOfCamera),
 * or a cancel, as when the user backs out, when there is none. Results are real Play services
 * Tasks, so listeners run on the main looper as on a device.
 */
package com.jalrevel.rtmpcamera.stubs

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        @Volatile @JvmStatic var inFrontOfCamera: String? = null

        @JvmStatic @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = Scanner

        @JvmStatic @Resetter
        fun reset() {
            inFrontOfCamera = null
        }
    }

    private object Scanner : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> =
            inFrontOfCamera?.let { Tasks.forResult(Barcode(qrSource(it))) } ?: Tasks.forCanceled()

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()

        // Only what a decoded QR code reports; the rest (corners, contact, wifi, ...) is absent.
        private fun qrSource(text: String) = Proxy.newProxyInstance(
            BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java),
        ) { _, method, _ ->
            when (method.name) {
                "getFormat" -> Barcode.FORMAT_QR_CODE
                "getValueType" -> Barcode.TYPE_TEXT
                "getRawValue", "getDisplayValue" -> text
                "getRawBytes" -> text.toByteArray()
                else -> null
            }
        } as BarcodeSource
    }
}

@Implements(ModuleInstall::class)
class ShadowModuleInstall {
    companion object {
        @JvmStatic @Implementation
        fun getClient(activity: Activity): ModuleInstallClient = Proxy.newProxyInstance(
            ModuleInstallClient::class.java.classLoader, arrayOf(ModuleInstallClient::class.java),
        ) { _, method, _ ->
            when (method.name) {
                "areModulesAvailable" -> Tasks.forResult(
                    ModuleAvailabilityResponse(true, ModuleAvailabilityResponse.AvailabilityStatus.STATUS_ALREADY_AVAILABLE),
                )
                else -> throw UnsupportedOperationException("${method.name}: the module is present, nothing to install")
            }
        } as ModuleInstallClient
    }
}
