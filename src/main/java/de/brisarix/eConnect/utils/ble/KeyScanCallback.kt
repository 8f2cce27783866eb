package de.brisarix.eConnect.utils.ble

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

/**
 * Collects the Bluetooth LE keys seen during one scan. A key is known by the name it advertises;
 * that name is the ID under which the key is registered. Names in knownKeys belong to keys that
 * are registered already, every other name counts as a new key.
 */
class KeyScanCallback(private val knownKeys: Collection<String>?) : ScanCallback() {

    companion object {
        private val TAG: String = KeyScanCallback::class.java.name
    }

    /** Each key once, in the order it was first seen. */
    private val foundKeys = LinkedHashSet<String>()

    private val newKeys: List<String>
        get() = foundKeys.filter { knownKeys?.contains(it) != true }

    /** Number of new keys found. */
    val resultCount: Int
        get() = newKeys.size

    /** The first new key found; only to be read when resultCount is at least 1. */
    val firstKey: String
        get() = newKeys.first()

    /** True when keys were found and all of them are registered already. */
    fun onlyDuplicates(): Boolean = foundKeys.isNotEmpty() && newKeys.isEmpty()

    fun clearScanResults() {
        foundKeys.clear()
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        addResult(result)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        results.forEach { addResult(it) }
    }

    override fun onScanFailed(errorCode: Int) {
        Log.w(TAG, "onScanFailed: $errorCode")
    }

    /**
     * Devices without a name are skipped. Reading the name needs BLUETOOTH_CONNECT, which
     * AddNewKeyActivity asks for before it scans.
     */
    @SuppressLint("MissingPermission")
    private fun addResult(result: ScanResult) {
        val name = result.device?.name ?: result.scanRecord?.deviceName
        if (!name.isNullOrEmpty()) {
            foundKeys.add(name)
        }
    }
}
