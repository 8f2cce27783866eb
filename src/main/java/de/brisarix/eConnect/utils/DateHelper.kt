/*
 * Holds shared SimpleDateFormat instances for the app's timestamp and display patterns. It also
 * has one conversion that parses a space-separated timestamp and reformats it as hours and
 * minutes.
 */
package de.brisarix.eConnect.utils

import android.annotation.SuppressLint
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

class DateHelper {


    companion object {

        private val twoDecimals = DecimalFormat("00")

        /**
         * The quoted 'Z' here and in simpleDateFormatTimeStamp is matched as a literal character,
         * so no zone offset is read from or written into the text; the formatter's own zone
         * applies.
         */
        val simpleDateFormatFullTimeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

        @SuppressLint("SimpleDateFormat")
        val simpleDateFormatTimeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

        @SuppressLint("SimpleDateFormat")
        val dateTime = SimpleDateFormat("dd.MM.yyyy' | 'HH:mm")

        @SuppressLint("SimpleDateFormat")
        val dateWithSecondsTime = SimpleDateFormat("dd.MM.yyyy' | 'HH:mm:ss")

        @SuppressLint("SimpleDateFormat")
        val monthYearDateFormat = SimpleDateFormat("MM.yyyy")

        @SuppressLint("SimpleDateFormat")
        val dayMonthYearDateFormat = SimpleDateFormat("dd.MM.yyyy")

        val monthDateFormat = SimpleDateFormat("MM")

        /**
         * LLLL is the standalone month name, written in the default locale.
         */
        val getLocalMonthName = SimpleDateFormat("LLLL")

        @SuppressLint("SimpleDateFormat")
        val yearDateFormat = SimpleDateFormat("yyyy")

        @SuppressLint("SimpleDateFormat")
        val simpleDateFormatTime = SimpleDateFormat("HH:mm")

        @SuppressLint("SimpleDateFormat")
        val yearMonthDayTime = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss")

        // Parses a "yyyy-MM-dd HH:mm:ss" timestamp and returns its time as HH:mm, formatted in UTC
        @Throws(ParseException::class)
        fun getGermanTimeFromStringTimeStamp(timeStamp: String): String {
            // apply sets the zone on the shared simpleDateFormatTime itself, so it stays UTC for
            // every later use of that formatter; parsing uses yearMonthDayTime, whose zone this
            // code leaves at the device default.
            return simpleDateFormatTime.apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(yearMonthDayTime.parse(timeStamp))
        }



    }

}
