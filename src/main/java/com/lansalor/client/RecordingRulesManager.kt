/*
 * Keeps a set of area and time rules, fetched from a server and cached in shared preferences, and
 * decides whether recording is allowed at a given location right now. On init it loads the cached
 * rules, sorts them and precomputes their date and time fields, then subscribes to Communicator
 * and listens for preference changes. Communicator asks hasCommunicatorWork whether a fetch is due
 * and then calls doCommunicatorWork with a token, which downloads and stores the rules.
 * isRecordingAllowed walks the features from highest priority down, and the first one whose
 * weekday, date, time and area all match decides the answer. A change of upload environment or
 * requestDownload(true) clears the rules and triggers a new fetch.
 */
package com.lansalor.client

import android.location.Location
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.preference.PreferenceManager
import com.lansalor.client.activities.MainActivity
import com.lansalor.client.utils.LogManager
import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import java.lang.reflect.Modifier
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.Random
import javax.net.ssl.HttpsURLConnection

object RecordingRulesManager : SharedPreferences.OnSharedPreferenceChangeListener, Communicator.CommunicatorSubscriber {
	val RULES_VERSION = "0.1"
	/**
	 * Milliseconds of the last fetch, or a back-dated value after a failed one; it stays -1 when
	 * nothing is cached.
	 */
	var ts : Long = -1
	var rules = RecordingRules()
	/**
	 * MainActivity.context must be set before this object is first touched, or the !! throws.
	 */
	var prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.context!!)
	/**
	 * Fields marked transient are skipped both when rules are saved and when JSON is parsed.
	 */
	var gson = GsonBuilder()
			.registerTypeAdapter(RecordingRulesGeometry::class.java, RecordingRulesGeometryAdapter())
			.excludeFieldsWithModifiers(Modifier.TRANSIENT)
			.create()
	val HTTP_TIMEOUT = 20000
	var forceDownload = false
	val REFRESH_INTERVAL = DateUtils.HOUR_IN_MILLIS.toInt()
	val RETRY_PAUSE = DateUtils.MINUTE_IN_MILLIS.toInt()

	/**
	 * Loading comes before optimizeRules so that cached features are sorted and given derived
	 * fields before the first query.
	 */
	init {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "init", "")
		load()
		optimizeRules()
		Communicator.subscribe(this)
		prefs.registerOnSharedPreferenceChangeListener(this)
	}

	/**
	 * Only the upload environment key is handled. Setting ts to 0 makes a refresh due, and saving
	 * the empty rules keeps a restart from reloading rules that belong to the old environment.
	 */
	override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
		val keyEnvironment = MainActivity.context!!.getString(R.string.pref_upload_environment_key)
		if (keyEnvironment == key) {
			LogManager.log(LogManager.LEVEL.INFO, "RecordingRulesManager", "onSharedPreferenceChangeListener", "Environment change: Reset rules")
			rules = RecordingRules()
			ts = 0L
			save()
			Communicator.requestWakeup()
		}
	}

	// Communicator
	override val communicatorWorkPrio = 5
	override val communicatorWorkAllowCellular = true
	/**
	 * A fetch is due when one is forced, when no rules are cached, or when ts is more than an hour
	 * old. After a reset ts is 0, so now minus 0 is far above 3,600,000 and the result is true.
	 */
	override fun hasCommunicatorWork(): Boolean {
		LogManager.log(LogManager.LEVEL.TRACE, "RecordingRulesManager", "hasCommunicatorWork", "")
		return forceDownload
				|| rules.hash.isEmpty()
				|| ((Date().time - ts) > REFRESH_INTERVAL)
	}

	override fun doCommunicatorWork(accessToken: String) {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "doCommunicatorWork", "")
		download(accessToken)
	}

	private fun save(includeTS: Boolean = true, includeRules: Boolean = true) {
		LogManager.log(LogManager.LEVEL.TRACE, "RecordingRulesManager", "save", "")
		val edit = prefs.edit()
		if (includeRules) {
			LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "save", gson.toJson(rules))
			edit.putString("rules", gson.toJson(rules))
		}
		if (includeTS) {
			LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "save", ts.toString())
			edit.putLong("rulesTS", ts)
		}
		// commit writes synchronously, so the prefs are updated before the caller goes on.
		edit.commit()
	}

	fun logRules() {
		LogManager.log(LogManager.LEVEL.INFO, "RecordingRulesManager", "logRules", ts.toString() + " - " + gson.toJson(rules))
	}

	/**
	 * Returns "-" when no rule hash is cached, otherwise the fetch time in the default locale
	 * pattern plus the feature count.
	 */
	fun getRulesSummary(): String {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "getRulesSummary", "")
		return if (rules == null) {
			"-"
		} else if (rules.hash.isEmpty()) {
			"-"
		} else {
			SimpleDateFormat().format(ts) + " - " + rules.rules.features.size + " features"
		}
	}

	private fun load() {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "load", "")
		val r = prefs.getString("rules", null)
		if (r != null) {
			rules = gson.fromJson(r, RecordingRules::class.java)
			// ts is read only when rules exist, so with no cached rules it stays -1.
			ts = prefs.getLong("rulesTS", -1L)
		}
	}

	private fun optimizeRules() {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "optimizeRules", "")
		// Sorting by descending priority makes the first match in featuresAllowed the strongest
		// rule.
		if (rules.rules.features.size > 1) {
			rules.rules.features.sortByDescending{ it.properties.priority }
		}
		val cFormat = "yyyy-MM-dd"
		val cTimeFormat = "HH:mm:ss"
		// Dates become Calendars at midnight. Times become seconds since midnight: a missing start
		// counts as 0 and a missing end as 86400, which together cover the whole day. For example,
		// "08:30:00" gives 8*3600+30*60 = 30600.
		rules.rules.features.forEach { feature ->
			feature.properties.cStartDate = getCalendar(feature.properties.startDate, cFormat)
			feature.properties.cEndDate = getCalendar(feature.properties.endDate, cFormat)
			feature.properties.sStartTime = seconds(getCalendar(feature.properties.startTime, cTimeFormat), 0L)
			feature.properties.sEndTime = seconds(getCalendar(feature.properties.endTime, cTimeFormat), 86400L)
		}
	}

	private fun getCalendar(date: String?, pattern: String): Calendar? {
		if (date.isNullOrEmpty()) return null
		val sdf = SimpleDateFormat(pattern, Locale.getDefault())
		// Text that does not fit the pattern makes SimpleDateFormat.parse throw ParseException.
		val d = sdf.parse(date)
		var calendar:Calendar? = null
		if (d !=null) {
			calendar = GregorianCalendar()
			calendar.time = d
		}
		return calendar
	}

	private fun seconds(c:Calendar?, default:Long): Long {
		// Seconds are ignored, so 17:45:59 gives 17*3600+45*60 = 63900.
		return if (c == null) default else 0L + (c.get(Calendar.HOUR_OF_DAY)*3600)+(c.get(Calendar.MINUTE)*60)
	}

	private fun withinDateFrame(now: Calendar, startDate: Calendar?, endDate: Calendar?): Boolean {
		// Both bounds are exclusive and a null bound is open. An end date parsed as midnight
		// therefore excludes that whole day.
		return (startDate == null || now.after(startDate)) && ((now.before(endDate) || endDate == null))
	}

	private fun withinTimeFrame(now: Calendar, startTime: Long, endTime: Long): Boolean {
		val secondsNow = seconds(now, 0L)
		// At minute resolution the start is inclusive and the end exclusive. With a start of 08:30,
		// the time 08:30:00 counts as inside.
		return ((secondsNow >= startTime) && (secondsNow < endTime))
	}

	// A polygon's first ring is the outer boundary and the rings after it are holes.
	private fun pointInRings(location: Location?, rings: ArrayList<ArrayList<ArrayList<Double>>>): Boolean {
		// An empty rings list throws here.
		return pointInPolygon(location, rings[0]) && rings.drop(1).none { pointInPolygon(location, it) }
	}

	// Ray casting test; polygon points are [longitude, latitude]
	private fun pointInPolygon(location: Location?, polygon: ArrayList<ArrayList<Double>>): Boolean {
		// A null location is treated as 0,0; isRecordingAllowed returns before reaching here with
		// null.
		val x:Double = location?.longitude ?: 0.0
		val y:Double = location?.latitude ?: 0.0
		var j:Int = polygon.size - 1
		var oddNodes = false
		for (i in polygon.indices) {
			val xi = polygon[i][0]; val yi = polygon[i][1]
			val xj = polygon[j][0]; val yj = polygon[j][1]
			// Each edge that crosses the horizontal line through the point, on the point's left
			// side, flips the state, so an odd count means inside. The crossing test ensures yi !=
			// yj before the division.
			if (((yi < y) && (yj >= y) || (yj < y) && (yi >= y)) && ((xi + (y-yi)/(yj-yi)*(xj-xi) < x))) {
				oddNodes = !oddNodes
			}
			j = i
		}
		return oddNodes
	}

	fun requestDownload(reset: Boolean) {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "requestDownload", "reset="+reset)
		// A reset drops the cached rules; otherwise forceDownload alone makes the fetch due,
		// whatever the age of ts.
		if (reset) {
			rules = RecordingRules()
			ts = 0L
			save()
		}
		forceDownload = true
		Communicator.requestWakeup()
	}

	private fun download(accessToken: String) {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "download", "")

		// The hash of the cached rules goes with the request; a near-empty reply is handled below
		// as nothing new.
		val urlText = "${Communicator.host}/api/configs/recordingrules?version=$RULES_VERSION&hash=${rules.hash}"

		val timeout = HTTP_TIMEOUT
		val url = URL(urlText)
		val urlConnection = url.openConnection() as HttpsURLConnection
		urlConnection.setRequestProperty("Authorization", "Bearer $accessToken")
		urlConnection.requestMethod = "GET"
		urlConnection.readTimeout = timeout
		urlConnection.connectTimeout = timeout
		val status = urlConnection.responseCode
		// On a non-2xx status, ts is back-dated so the next check is due after RETRY_PAUSE: now -
		// 3,600,000 + 60,000 goes past the interval one minute later. This ts is not saved, and
		// forceDownload stays as it was.
		if (HttpURLConnection.HTTP_OK > status || 299 < status) {
			LogManager.log(LogManager.LEVEL.WARNING, "RecordingRulesManager", "download", "Http status $status response")
			urlConnection.disconnect()
			ts = Date().time - REFRESH_INTERVAL + RETRY_PAUSE
			Communicator.finishedSubscriberWorking(false)
			return
		}
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "download", "Http status $status response")

		// Reads the body in 1024-byte chunks until end of stream.
		val ins = urlConnection.inputStream
		val baos = ByteArrayOutputStream()
		var b = ByteArray(1024)
		var read = ins.read(b)
		while (read != -1) {
			baos.write(b, 0, read)
			read = ins.read(b)
		}
		b = baos.toByteArray()
		val body = String(b, Charsets.UTF_8)
		urlConnection.disconnect()
		ts = Date().time
		forceDownload = false

		LogManager.log(LogManager.LEVEL.INFO, "RecordingRulesManager", "download", body)

		// A body under 10 characters, or "{}", keeps the current rules and saves only the new
		// timestamp.
		if (body.isEmpty() || body == "{}" || body.length < 10) {
			save(true, false)

		} else {
			rules = gson.fromJson(body, RecordingRules::class.java)

			// Ids are numbered 1..n in server order before sorting; they appear only in log
			// messages.
			var id = 0
			rules.rules.features.forEach { feature ->
				feature.id = ++id
			}
			optimizeRules()
			save(true, true)
	    }
		Communicator.finishedSubscriberWorking(true)
	}

	private fun featuresAllowed(location: Location?, features: ArrayList<RecordingRulesFeature>): Boolean {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "featuresAllowed", "(${features.size}) features")

		val now = GregorianCalendar()
		for (feature: RecordingRulesFeature in features) {
			LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "featuresAllowed", "checking feature $feature")
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives 0..6 to
			// match against weekdates.
			if (!feature.properties.weekdates.contains(now.get(Calendar.DAY_OF_WEEK) - 1)) {
				LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "featuresAllowed",
						"Feature #${feature.id} ${feature.properties.priority}: Skipped (Not in weekdates ${now.get(Calendar.DAY_OF_WEEK) - 1}, ${feature.properties.weekdates}))")
				continue
			}
			val withinDate = withinDateFrame(now, feature.properties.cStartDate, feature.properties.cEndDate)
			if (!withinDate) {
				LogManager.log(LogManager.LEVEL.TRACE, "RecordingRulesManager", "featuresAllowed",
						"Feature #${feature.id} ${feature.properties.priority}:: Skipped (Not within date)")
				continue
			}
			val withinTime = withinTimeFrame(now, feature.properties.sStartTime, feature.properties.sEndTime)
			if (!withinTime) {
				LogManager.log(LogManager.LEVEL.TRACE, "RecordingRulesManager", "featuresAllowed",
						"Feature #${feature.id} ${feature.properties.priority}: Skipped (Not within time)")
				continue
			}
			var inside = false
			// Any geometry type other than Polygon or MultiPolygon leaves inside false, so the
			// feature is skipped.
			when (feature.geometry.type) {
				"Polygon" -> {
					val poly = feature.geometry as RecordingRulesGeometryPoly
					inside = pointInRings(location, poly.coordinates)
				}
				"MultiPolygon" -> {
					val poly = feature.geometry as RecordingRulesGeometryMultiPoly
					// Only the first polygon of a MultiPolygon is used.
					inside = pointInRings(location, poly.coordinates[0])
				}
				else -> {
					LogManager.log(LogManager.LEVEL.WARNING, "RecordingRulesManager", "featuresAllowed",
							"Feature #${feature.id} ${feature.properties.priority}: Not implemented for ${feature}.geometry.type")
				}
			}
			if (!inside) {
				LogManager.log(LogManager.LEVEL.TRACE, "RecordingRulesManager", "featuresAllowed",
						"Feature #${feature.id} ${feature.properties.priority}: Skipped (Not within area)")
				continue
			}
			LogManager.log(LogManager.LEVEL.INFO, "RecordingRulesManager", "featuresAllowed",
					"Feature: Found #${feature.id} ${feature.properties.priority} (Allowed=${feature.properties.allowed})")
			// The first full match decides, even when allowed is false; features of lower priority
			// are never checked.
			return feature.properties.allowed
		}
		LogManager.log(LogManager.LEVEL.INFO, "RecordingRulesManager", "featuresAllowed", "Feature: None found")
		// With no matching feature, recording is denied.
		return false
	}

	private fun addRandomPrios(features: ArrayList<RecordingRulesFeature>) {
		LogManager.log(LogManager.LEVEL.WARNING, "RecordingRulesManager", "addRandomPrios", "")
		// Builds the list 1..n and takes a random entry out of it for each feature, so the
		// priorities form a random permutation. With three features, for example, they might get
		// 2, 3 and 1.
		val n = mutableListOf<Int>(*(IntArray(features.size) { it + 1 }).toTypedArray())
		features.forEach { feature ->
			println("list: n $n")
			val prio = n.removeAt(Random().nextInt(n.size))
			println("list: prio $prio")
			feature.properties.priority = prio
		}
		features.forEachIndexed { index, recordingRulesFeature -> println("feature $index: ${recordingRulesFeature.properties.priority}") }
	}

	/**
	 * Returns false when there is no location, no cached hash or no features; otherwise
	 * featuresAllowed decides.
	 */
	fun isRecordingAllowed(location: Location?): Boolean {
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "isRecordingAllowed", "")
		if (location == null) {
			LogManager.log(LogManager.LEVEL.WARNING, "RecordingRulesManager", "isRecordingAllowed", "No location"); return false;
		}
		if (rules.hash.isEmpty()) {
			LogManager.log(LogManager.LEVEL.WARNING, "RecordingRulesManager", "isRecordingAllowed", "No rules"); return false;
		}
		if (rules.rules.features.isNullOrEmpty()) {
			LogManager.log(LogManager.LEVEL.WARNING, "RecordingRulesManager", "isRecordingAllowed", "No features"); return false;
		}
		val allowed = featuresAllowed(location, rules.rules.features)
		LogManager.log(LogManager.LEVEL.DEBUG, "RecordingRulesManager", "isRecordingAllowed", allowed.toString())
		return allowed
	}
}
