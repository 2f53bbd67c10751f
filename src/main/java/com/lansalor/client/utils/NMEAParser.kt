/*
 * Turns NMEA text lines into Android Location objects. parse checks the leading '$' and the XOR
 * checksum after '*', splits the body on commas and hands the tokens to the SentenceParser
 * registered for the first token. Both registered parsers write into one shared Location and
 * shared date fields, so values build up across sentences: an RMC line supplies the date, speed
 * and bearing, and a later GGA line produces a copy of the combined fix. Until an RMC with a
 * six-character date arrives, parse returns null for every line.
 */
package com.lansalor.client.utils

import android.location.Location
import android.os.SystemClock

import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

public class NMEAParser constructor(mProvider : String) {

    private var mDays : Int = 0
    private var mMonths : Int = 0
    private var mYears : Int = 0

    /**
     * Keyed by the exact first token, talker prefix included; any other sentence type is only
     * logged.
     */
    private var mSentenceParsers = HashMap<String, SentenceParser>()

    /**
     * Written by every sentence parser and never returned itself, so later sentences don't change
     * a Location already handed out.
     */
    private var mLocation : Location = Location(mProvider)
    /**
     * Set once a six-character date is parsed and never cleared; it gates whether GGA sentences
     * yield a result.
     */
    private var mHasDate : Boolean = false

    init {
        mSentenceParsers.put("GPRMC", GPRMC())
        mSentenceParsers.put("GPGGA", GPGGA())
    }

    companion object {
        /**
         * Converts ddmm.mmmm latitude to signed degrees: '4807.038','N' gives 48 + 7.038/60 ≈
         * 48.1173, and a hemisphere starting with S negates it. Input shorter than two characters
         * or non-numeric text throws.
         */
        private fun Latitude2Decimal(lat : String, NS: String) : Float
        {
            var med : Float = lat.substring(2).toFloat() / 60.0f

            med += lat.substring(0, 2).toFloat()

            if (NS.startsWith("S"))
            {
                med = -med
            }

            return med
        }

        /**
         * Same as latitude but with three degree digits: '01131.000','W' gives -(11 + 31/60) ≈
         * -11.5167.
         */
        private fun Longitude2Decimal(lon : String, WE : String) : Float
        {
            var med : Float = lon.substring(3).toFloat() / 60.0f

            med += lon.substring(0, 3).toFloat()

            if (WE.startsWith("W"))
            {
                med = -med
            }

            return med
        }
    }


    /**
     * Returns a new Location only for a sentence whose parser's notifyEvent is true, after a date
     * is known, otherwise null. Bad framing or a checksum mismatch throws, and missing or
     * non-numeric fields in a supported sentence surface as index or number-format exceptions from
     * the parsers.
     */
    public fun parse(line : String) : Location?
    {
        var res : Location? = null

        LogManager.log(LogManager.LEVEL.TRACE, "NMEAParser", "parse", line)

        if (false == line.startsWith("$"))
        {
            throw Exception("line should start with $")
        }

        var positionOfStar : Int = line.indexOf('*', 0)

        if (-1 == positionOfStar)
        {
            throw Exception("checksum should start with *")
        }

        // Everything after '*' must be hex digits only; a trailing line ending makes toByte throw.
        var givenChecksumString : String = line.substring(positionOfStar + 1, line.length)

        var givenChecksum : Byte = givenChecksumString.toByte(16)

        // The checksum covers only the characters between '$' and '*'.
        var nmea : String = line.substring(1, positionOfStar)

        var computedChecksum : Byte = computeChecksum(nmea)

        if (givenChecksum != computedChecksum)
        {
            throw Exception("checksum error")
        }

        var tokens : Array<String> = nmea.split(",").toTypedArray()

        if (0 == tokens.size)
        {
            throw Exception("line too short")
        }

        var type : String = tokens[0]

        if (mSentenceParsers.containsKey(type))
        {
            var parser : SentenceParser = mSentenceParsers[type]!!

            LogManager.log(LogManager.LEVEL.TRACE, "NMEAParser", "parse", "%s".format(type))
            
            parser.parse(tokens)

            // GPRMC always answers false and GPGGA true, so only GGA lines produce output.
            if ((true == parser.notifyEvent()) && (true == mHasDate)) {
                // A copy lets mLocation keep building up; optional fields are copied only when
                // set, so unset ones stay unset in the copy.
                res = Location("clone")

                res.time = mLocation.time
                res.elapsedRealtimeNanos = mLocation.elapsedRealtimeNanos
                res.latitude = mLocation.latitude
                res.longitude = mLocation.longitude
                if (mLocation.hasAccuracy()) {
                    res.accuracy = mLocation.accuracy
                }
                if (mLocation.hasAltitude()) {
                    res.altitude = mLocation.altitude
                }
                if (mLocation.hasSpeed()) {
                    res.speed = mLocation.speed
                }
                if (mLocation.hasBearing()) {
                    res.bearing = mLocation.bearing
                }
            }
        }
        else
        {
            LogManager.log(LogManager.LEVEL.TRACE, "NMEAParser", "parse", "Unsupported %s".format(type))
        }

        return res
    }

    /**
     * XOR of each character's low byte: for the body 'AB' that is 0x41 xor 0x42 = 0x03.
     */
    private fun computeChecksum(s : String) : Byte
    {
        var checksum : Int = 0

        s.toCharArray().forEach({ c -> checksum = checksum xor c.toByte().toInt() })

        return checksum.toByte()
    }

    /**
     * Inner, so each helper writes straight into the enclosing parser's mLocation and date fields.
     * Helpers skip empty tokens, so blank NMEA fields leave earlier values in place.
     */
    abstract inner class SentenceParser
    {
        // Combines hhmmss(.sss) with the last parsed date in UTC: '123519.50' gives 12:35:19, and
        // ms from '0.50' × 1000 = 500. Input shorter than six characters returns 0.
        fun parseUtcTime(time : String) : Long
        {
            var timeMS : Long = 0L

            if (6 <= time.length)
            {
                var hours : Int = time.substring(0,2).toInt()
                var minutes : Int = time.substring(2,4).toInt()
                var seconds : Int = time.substring(4,6).toInt()
                var milliseconds : Int = 0

                var positionDot : Int = time.indexOf('.', 0)
                
                if (-1 != positionDot)
                {
                    var ms = time.substring(positionDot, time.length)
                    milliseconds = ("0" + ms).toFloat().times(1000).toInt()
                }

                var calendar : Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

                calendar.set(mYears, mMonths, mDays, hours, minutes, seconds)
                calendar.set(Calendar.MILLISECOND, milliseconds)

                timeMS = calendar.getTimeInMillis()
            }

            return timeMS
        }

        // The parsed time only decides whether to stamp. The stored time is the device's current
        // wall clock, paired with the elapsed-realtime clock read at the same moment.
        fun parseTime(time : String)
        {
            var timeMS : Long = parseUtcTime(time)

            if (0L < timeMS)
            {
                var nowUtcTimeMS : Long = System.currentTimeMillis()
                var nowRealTimeNanos : Long = SystemClock.elapsedRealtimeNanos()

                mLocation.setTime(nowUtcTimeMS)
                mLocation.setElapsedRealtimeNanos(nowRealTimeNanos)
            }
        }

        // Expects ddmmyy: the month is stored zero-based for Calendar and 2000 is added to the
        // two-digit year. Any other length leaves the date and mHasDate unchanged.
        fun parseDate(date : String)
        {
            if (6 == date.length)
            {
                mHasDate = true

                mDays = date.substring(0, 2).toInt()
                mMonths = date.substring(2, 4).toInt() - 1
                mYears = date.substring(4, 6).toInt() + 2000

            }

        }

        fun parseLatitude(token0 : String, token1 : String) {
            if ((token0.length > 0) && (token1.length > 0))
            {
                var latitude : Float = Latitude2Decimal(token0, token1)
                mLocation.latitude = latitude.toDouble()
            }
        }

        fun parseLongitude(token0 : String, token1 : String) {
            if ((token0.length > 0) && (token1.length > 0))
            {
                var longitude : Float = Longitude2Decimal(token0, token1)
                mLocation.longitude = longitude.toDouble()
            }

        }

        // Scales the GGA dilution field by 4, so 1.5 becomes an accuracy of 6.0.
        fun parseAccuracy(token : String) {
            if (token.length > 0)
            {
                var accuracy : Float = token.toFloat()
                mLocation.accuracy = accuracy * 4.0f
            }

        }

        fun parseAltitude(token : String) {
            if (token.length > 0)
            {
                var altitude : Double = token.toFloat().toDouble()
                mLocation.altitude = altitude
            }

        }

        fun parseSpeed(token : String) {
            if (token.length > 0)
            {
                var speedKnots : Float = token.toFloat()

                // Knots to metres per second: 10 knots gives about 5.14 m/s.
                var speedMS : Float = speedKnots * 0.51444444444f

                mLocation.speed = speedMS
            }

        }

        fun parseBearing(token : String) {
            if (token.length > 0)
            {
                var bearing : Float = token.toFloat()
                mLocation.bearing = bearing
            }

        }

        public abstract fun parse(tokens : Array<String>)
        public abstract fun notifyEvent() : Boolean
    }

    inner class GPRMC constructor() : SentenceParser()
    {
        override fun notifyEvent(): Boolean
        {
            return false
        }

        /**
         * RMC fields used: time 1, latitude 3-4, longitude 5-6, speed 7, course 8 and date 9.
         */
        override fun parse(tokens: Array<String>)
        {
            // Without validating data
            parseDate(tokens[9])
            // The date is parsed first so that parseUtcTime sees this sentence's date.
            parseTime(tokens[1])

            parseLatitude(tokens[3], tokens[4])
            parseLongitude(tokens[5], tokens[6])
            parseSpeed(tokens[7])
            parseBearing(tokens[8])
        }
    }

    inner class GPGGA constructor() : SentenceParser()
    {
        override fun notifyEvent(): Boolean
        {
            return true
        }

        /**
         * GGA fields used: time 1, latitude 2-3, longitude 4-5, dilution 8 and altitude 9. Speed
         * and bearing in the output come from the last RMC.
         */
        override fun parse(tokens: Array<String>)
        {
            // Without validating data
            parseTime(tokens[1])

            parseLatitude(tokens[2], tokens[3])
            parseLongitude(tokens[4], tokens[5])
            parseAccuracy(tokens[8])
            parseAltitude(tokens[9])
        }
    }
}
