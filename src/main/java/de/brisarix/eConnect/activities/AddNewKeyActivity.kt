/*
 * Finds a Bluetooth LE key near the phone and registers it for the current bike. Tapping the
 * button runs scan(), which checks permissions and that Bluetooth is on, then starts a low-latency
 * scan with a KeyScanCallback built from the bike's known keys. After SCAN_PERIOD, a handler stops
 * the scan and processScanResults branches on what was found. With exactly one new key,
 * registerKey asks for a name and sends it through RestRequestHelper. The put-key and my-info
 * callbacks then refresh the data and close the screen, while secondScan carries the empty-result
 * state from one scan to the next.
 */
package de.brisarix.eConnect.activities

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.ble.KeyScanCallback
import de.quavobex.android.connectedbike.bikedatacloud.models.AddKey
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.keys.AddKeyData

/**
 * Acts as the REST listener for its own requests. Only the put-key and my-info callbacks have
 * their own logic; the rest forward to the interface defaults.
 */
class AddNewKeyActivity : BaseActivity(), RestRequestHelperListener {

    companion object {
        private val TAG: String = AddNewKeyActivity::class.java.name

        /**
         * 15000 ms, or 15 s, is how long a scan runs before the delayed stop in scan() fires.
         */
        private const val SCAN_PERIOD = 15000L
        private const val REQUEST_ENABLE_BT = 102
        private const val REQUEST_CODE_ACCESS_FINE_LOCATION = 1000
        /**
         * Of the permission request codes, only this one gets feedback in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CODE_BLUETOOTH_CONNECT = 1001
        private const val REQUEST_CODE_BLUETOOTH_SCAN = 1002
    }

    private var btAdapter: BluetoothAdapter? = null
    private var btScanner: BluetoothLeScanner? = null
    private var settings: ScanSettings? = null
    private var filters: List<ScanFilter>? = null
    private var scanCallback: KeyScanCallback? = null
    private var handler: Handler? = null

    /**
     * Toggled only by empty scans and reset to false by every other outcome. First empty scan:
     * false, so the battery dialog offers a retry, then true. An empty retry: true, so the plain
     * dialog shows, then false again.
     */
    private var secondScan: Boolean = false

    lateinit var progressDialogHelper: ProgressDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_new_key)

        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // A placeholder callback with no known keys. It lets onPause and scan() dereference
        // scanCallback before any real scan has run.
        scanCallback = KeyScanCallback(null)

        btAdapter = manager.adapter
        // A Handler created without arguments uses the looper of the current thread, here the main
        // thread, so the delayed stop and the dialogs run on the UI thread.
        handler = Handler()

        progressDialogHelper = ProgressDialogHelper(this)

        val addKeyBtn = findViewById<AppCompatButton>(R.id.activity_my_brisarix_keys_add_new_key_btn)
        addKeyBtn.setOnClickListener {
            scan()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops a running scan when the screen leaves the foreground.
        btScanner?.stopScan(scanCallback!!)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only logs. Returning from the enable-Bluetooth request does not start a scan; the user
        // must tap the button again.
        Log.d(
            TAG,
            "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "]"
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Toasts appear only for the connect permission. Location and scan grants or denials pass
        // silently.
        when (requestCode) {
            REQUEST_CODE_BLUETOOTH_CONNECT -> {
                // Each request asks for a single permission, so the first entry is its result.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission Granted", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Do a scan to find keys
     */
    fun scan() {
        Log.d(TAG, "scan: ")
        // Permissions are checked in order: location, connect, scan. Each missing one is requested
        // alone and the method returns. A grant does not restart the scan, so the button must be
        // tapped again. Connect and scan exist from Android 12 on; before that, location suffices.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Permission not granted, request fine location")
            ActivityCompat.requestPermissions(
                this@AddNewKeyActivity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_ACCESS_FINE_LOCATION
            )
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Permission not granted, request bluetooth connect")
            ActivityCompat.requestPermissions(
                this@AddNewKeyActivity,
                arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                REQUEST_CODE_BLUETOOTH_CONNECT
            )
            return
        }
        // Bluetooth-Scan check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_SCAN
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Permission not granted, request bluetooth scan")
            ActivityCompat.requestPermissions(
                this@AddNewKeyActivity,
                arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                REQUEST_CODE_BLUETOOTH_SCAN
            )
            return
        }

        // A null adapter, meaning no Bluetooth hardware, and a disabled adapter both fall through
        // to the enable request below.
        btAdapter?.let {
            if (it.isEnabled) {
                // start scanning for keys with scanPeriod=SCAN_PERIOD

                btScanner = it.bluetoothLeScanner

                settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

                // An empty filter list applies no filtering at the scanner, so every advertisement
                // reaches the callback.
                filters = ArrayList()

                // Empties the old callback, then replaces it with one built from the current
                // bike's registered keys. The safe-call chain yields null if the info, the bike
                // entry or its keys are missing.
                scanCallback!!.clearScanResults()
                scanCallback = KeyScanCallback(App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.KEYS?.keys)

                // The loader shows only while a scan runs; the paths above start none.
                progressDialogHelper.startLoading()
                btScanner!!.startScan(filters, settings, scanCallback)
                object : CountDownTimer(SCAN_PERIOD, 25) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {}
                }.start()
                // After 15 s, flushing first hands any batched results to the callback. Only then
                // is the scan stopped, so the count read in processScanResults includes them.
                handler!!.postDelayed(
                    {
                        btScanner!!.flushPendingScanResults(scanCallback)
                        btScanner!!.stopScan(scanCallback)
                        processScanResults()
                    }, SCAN_PERIOD
                )
                // Skips the enable-Bluetooth request that ends the method.
                return
            }
        }
        startActivityForResult(
            Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
            REQUEST_ENABLE_BT
        )
    }

    private fun processScanResults() {
        val resultCount = scanCallback!!.resultCount
        Log.d(TAG, "processScanResults: $resultCount")
        // The delayed task can run after the screen is gone. Returning here keeps dialogs from
        // being shown for a destroyed activity.
        if (isDestroyed) return
        // Checked before the count, so a scan that saw only keys already registered ends with the
        // error dialog, whatever the count is.
        if (scanCallback!!.onlyDuplicates()) {
            progressDialogHelper.stopLoading()
            val builder = AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_error)
                .setMessage(R.string.key_pairing_already_registered)
            builder.create().show()
            secondScan = false
            return
        }
        when (resultCount) {
            0 -> {
                progressDialogHelper.stopLoading()
                if (secondScan) {
                    val builder = AlertDialog.Builder(this)
                        .setTitle(R.string.no_bluetooth_keys)
                        .setMessage(R.string.no_bluetooth_keys_text)
                        .setPositiveButton(R.string.no_bluetooth_cancel, null)
                    builder.show()
                } else {
                    val builder2 = AlertDialog.Builder(this)
                        .setTitle(R.string.no_bluetooth_keys)
                        .setMessage(getString(R.string.msg_dialog_key_battery_empty))
                        .setPositiveButton(getString(R.string.button_positive_key_battery_empty)) { _, _ ->
                            scan()
                        }
                        .setNegativeButton(R.string.no_bluetooth_cancel, null)
                    builder2.show()
                }
                secondScan = !secondScan
            }

            1 -> {
                progressDialogHelper.stopLoading()
                // Exactly one key was found, and its name becomes the identifier sent to the
                // backend.
                val keyName = scanCallback!!.firstKey
                registerKey(keyName)
                secondScan = false
            }

            else -> {
                // Two or more keys were seen. Nothing is registered, because the user cannot
                // choose between them here.
                progressDialogHelper.stopLoading()
                val builder = AlertDialog.Builder(this)
                    .setTitle(R.string.to_much_bluetooth_keys)
                    .setMessage(R.string.to_much_bluetooth_keys_text)
                    .setPositiveButton(R.string.no_bluetooth_cancel, null)
                builder.show()
                secondScan = false
            }
        }
    }

    /**
     * Asks for a display name for the scanned key. The add button starts the loader, builds
     * AddKeyData from the current ICCID, the scanned key name and the typed name, and sends the
     * PUT with this activity as listener. The text is sent as typed, even if it is empty. The
     * loader stays up until requestPutKeyFail, requestMyInfoDone or requestMyInfoFailed. Cancel
     * only dismisses the dialog.
     */
    private fun registerKey(keyName: String) {
        val dialog = Dialog(this)

        dialog.setContentView(R.layout.dialog_add_key_name)
        val button: Button = dialog.findViewById(R.id.dialog_add_key_name_add)
        button.setOnClickListener {
            val nameInput: EditText =
                dialog.findViewById(R.id.dialog_add_key_name_routename)
            progressDialogHelper.startLoading()
            val addKeyData = AddKeyData(
                App.get().getCurrentICCID(),
                keyName,
                nameInput.text.toString()
            )
            val addKey = AddKey(addKeyData)
            RestRequestHelper.putAddKey(addKey, this)
            dialog.dismiss()
        }
        val cancelButton: Button =
            dialog.findViewById(R.id.dialog_add_key_name_discard)
        cancelButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * The refreshed info that follows a successful put arrives here, and the screen closes.
     */
    override fun requestMyInfoDone(value: MyInfo?) {
        if (isDestroyed) return
        progressDialogHelper.stopLoading()
        finish()
    }

    /**
     * The refresh failed after the key was already added. The screen stays open with a generic
     * service error.
     */
    override fun requestMyInfoFailed() {
        if (isDestroyed) return
        progressDialogHelper.stopLoading()
        val builder = AlertDialog.Builder(this)
            .setMessage(R.string.universal_webservice_error)
        builder.show()
    }


    /**
     * This and the following overrides only call the interface defaults and add no behavior of
     * their own.
     */
    override fun requestManRoutesDone() {
        super<RestRequestHelperListener>.requestManRoutesDone()
    }

    override fun requestManRoutesFailed() {
        super<RestRequestHelperListener>.requestManRoutesFailed()
    }

    override fun requestMyEventsDone(events: MyEvents?) {
        super<RestRequestHelperListener>.requestMyEventsDone(events)
    }

    override fun requestMyEventsFail() {
        super<RestRequestHelperListener>.requestMyEventsFail()
    }

    override fun requestMyEventsPutDone() {
        super<RestRequestHelperListener>.requestMyEventsPutDone()
    }

    override fun requestMyEventsPutFail() {
        super<RestRequestHelperListener>.requestMyEventsPutFail()
    }

    override fun requestMyFreeRoutesDone(arrayList: MyFreeRoutes?) {
        super<RestRequestHelperListener>.requestMyFreeRoutesDone(arrayList)
    }

    override fun requestMyFreeRoutesFail() {
        super<RestRequestHelperListener>.requestMyFreeRoutesFail()
    }

    override fun requestMyUserDone() {
        super<RestRequestHelperListener>.requestMyUserDone()
    }

    override fun requestMyUserFail() {
        super<RestRequestHelperListener>.requestMyUserFail()
    }

    override fun requestPusTokenDone() {
        super<RestRequestHelperListener>.requestPusTokenDone()
    }

    /**
     * A successful put does not stop the loader. It requests fresh info for the current bike, and
     * requestMyInfoDone or requestMyInfoFailed then ends the loading.
     */
    override fun requestPutKeyDone() {
        RestRequestHelper.requestMyInfo(this, App.get().getCurrentICCID())
    }

    /**
     * On failure the loader stops, but no message is shown to the user.
     */
    override fun requestPutKeyFail() {
        if (isDestroyed) return
        progressDialogHelper.stopLoading()
    }

    override fun requestRoutesDone() {
        super<RestRequestHelperListener>.requestRoutesDone()
    }

    override fun requestRoutesFailed() {
        super<RestRequestHelperListener>.requestRoutesFailed()
    }

}
