/*
 * Loads country dialling codes from a raw JSON resource and turns them into entries ready for
 * display. getPhonecodesString reads the whole resource as text. getAllPhoneCodes parses its
 * "locales" array into pairs of ISO code and phone code. getAllPhoneCodeTranslations swaps each
 * ISO code for a country name. Each call reads and parses the resource again; nothing is cached.
 */
package de.brisarix.eConnect.utils.phonecode

import android.content.Context
import de.brisarix.eConnect.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class PhoneCodeHelper {

    companion object {

        fun getAllPhoneCodeTranslations(ctx: Context): MutableList<CountryPhoneCodeData> {
            val array = ArrayList<CountryPhoneCodeData>()
            // A Locale with an empty language and the ISO2 code as its region gives
            // displayCountry, the country name in the device's default locale; for example, region
            // DE under an English default yields Germany.
            getAllPhoneCodes(ctx).mapTo(array) { CountryPhoneCodeData(Locale("", it.iso2).displayCountry, it.phoneCode) }
            return array
        }

        private fun getAllPhoneCodes(ctx: Context): MutableList<IsoPhoneCodeData> {
            val array = ArrayList<IsoPhoneCodeData>()
            val json = getPhonecodesString(ctx)
            val jsonObj = JSONObject(json)
            val jsonArray = jsonObj.getJSONArray("locales")
            for (i in 0..jsonArray.length()) {
                // An entry that is not an object, or that lacks ISO2 or phoneCode, is dropped
                // without error.
                try {
                    val obj = jsonArray.getJSONObject(i)
                    array.add(IsoPhoneCodeData(obj.getString("ISO2"), obj.getString("phoneCode")))
                } catch (e: JSONException) {
                }
            }
            return array
        }

        private fun getPhonecodesString(ctx: Context): String? {
            val `is` = ctx.resources.openRawResource(R.raw.phonecodes)
            val sb = StringBuilder()
            val isr = InputStreamReader(`is`)
            val bis = BufferedReader(isr)
            var line: String? = null
            do {
                try {
                    // readLine returns null at the end of the stream, which ends the loop; an
                    // IOException closes the reader and returns null instead of partial text.
                    line = bis.readLine() ?: break
                } catch (e: IOException) {
                    bis.close()
                    return null
                }

                sb.append(line)
                // readLine strips line breaks, so they are added back to keep the text's line
                // structure.
                sb.append('\n')
            } while (true)
            bis.close()
            return sb.toString()
        }
    }

    private data class IsoPhoneCodeData(val iso2: String, val phoneCode: String)
    data class CountryPhoneCodeData(val country: String, val phoneCode: String)

}
