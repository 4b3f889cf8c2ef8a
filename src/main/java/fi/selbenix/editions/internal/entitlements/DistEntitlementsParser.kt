/*
 * Turns an entitlements JSON object into IssueAccessEntitlements, granting either access to
 * everything or access built from guid strings and per-product date ranges. parseEntitlements
 * chooses the case from the "everything" flag and otherwise delegates to parseGuids and
 * parseProducts. Each helper returns null when its array key is absent, and otherwise a list that
 * skips malformed elements with a warning.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.util.Date

/**
 * Parses Dist entitlements JSON format
 */
internal object DistEntitlementsParser {

	@Throws(ParseException::class)
	fun parseEntitlements(entitlementsJson: JSONObject?): IssueAccessEntitlements? {
		// Null input yields null, not an empty entitlement object.
		if (entitlementsJson == null) {
			Log.warn { "No entitlements" }
			return null
		}

		// optBoolean treats a missing or non-boolean "everything" as false, so only a true value
		// grants full access; any other keys beside it are ignored after the warning.
		return if (entitlementsJson.optBoolean("everything")) {
			if (entitlementsJson.length() > 1) {
				Log.warn { "Unexpected amount of entitlements values when 'everything: true': $entitlementsJson" }
			}
			IssueAccessEntitlements.accessToEverything()
		} else {
			// Either list may be null when its key is absent, and is passed on unchanged.
			val guids = parseGuids(entitlementsJson.optJSONArray("guids"))
			val products = parseProducts(entitlementsJson.optJSONArray("products"))
			IssueAccessEntitlements.access(guids, products)
		}
	}

	private fun parseGuids(guidsJson: JSONArray?): List<String>? {
		if (guidsJson == null) {
			return null
		}

		val guids = mutableListOf<String>()
		for (i in 0 until guidsJson.length()) {
			val guid = guidsJson.optString(i)
			if (guid == null) {
				Log.warn { "Invalid guid at index $i" }
			} else {
				guids.add(guid)
			}
		}
		return guids
	}

	@Throws(ParseException::class)
	private fun parseProducts(productsJson: JSONArray?): List<IssueProductAccessEntitlement>? {
		if (productsJson == null) {
			return null
		}

		val entitlements = mutableListOf<IssueProductAccessEntitlement>()
		for (i in 0 until productsJson.length()) {
			val productJson = productsJson.optJSONObject(i)
			if (productJson == null) {
				Log.warn { "Invalid product json at index $i" }
				continue
			}

			val productTag = productJson.optString("product_tag")
			val rangesJson = productJson.optJSONArray("ranges")

			// Stays null until the first valid range is added, so a product with a missing or
			// empty "ranges" array is kept with null ranges.
			var ranges: MutableList<List<Date>>? = null
			// One bad range discards the whole product rather than just that range; for ranges
			// [validRange, 5], index 1 is not an object, so the product is skipped.
			var parseFailed = false
			if (rangesJson != null) {
				for (j in 0 until rangesJson.length()) {
					val rangeJson = rangesJson.optJSONObject(j)
					if (rangeJson == null) {
						Log.warn { "Invalid range json at index $j" }
						parseFailed = true
						break
					}

					val fromStr = rangeJson.optString("from")
					val toStr = rangeJson.optString("to")
					if (fromStr == null || toStr == null) {
						Log.warn { "Missing from and/or to fields: $rangeJson" }
						parseFailed = true
						break
					}

					val fromDate = DateFormatProvider.parseWithoutTimeZone(fromStr)
					val toDate = DateFormatProvider.parseWithoutTimeZone(toStr)

					if (fromDate == null || toDate == null) {
						Log.warn { "Could not parse dates: $rangeJson" }
						parseFailed = true
						break
					}

					// Element 0 is the start date and element 1 the end date.
					val range = listOf(fromDate, toDate)

					ranges = ranges ?: mutableListOf()
					ranges.add(range)
				}
			}

			if (parseFailed) {
				Log.warn { "Invalid dict range: $productJson" }
				continue
			}

			entitlements.add(IssueProductAccessEntitlement(productTag, ranges))
		}
		return entitlements
	}
}
