package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.keys

data class KeyData(
    val Battery: Int,
    val Create: String,
    val Name: String,
    val Type: Int
) {
    /**
     * Quotes the String fields, unlike the generated data-class form, so an empty or space-padded
     * Create or Name still shows in logs.
     */
    override fun toString(): String =
        "KeyData(Battery=$Battery, Create='$Create', Name='$Name', Type=$Type)"
}
