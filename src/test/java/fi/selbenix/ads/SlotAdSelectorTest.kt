/*
 * Runs SlotAdSelector on a small JavaScript selector and an in-memory key-value store, checking
 * that calls, strings and global parameters cross the script bridge intact. The script hands out
 * the first enabled ad not yet shown in a slot, reads a user value from the store, and writes back
 * last and failed values with their max ages.
 */
package fi.selbenix.ads

import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlotAdSelectorTest {
    private val script = """
        var adSelector = { getInstance: function() { return {
            state: {}, ads: [],
            setState: function(s) { this.state = JSON.parse(s); },
            enableAd: function(id) { this.ads.push(id); },
            getAdList: function() { return this.ads; },
            getAd: function(slot) {
                var shown = this.state[slot.slotName] || [];
                for (var i = 0; i < this.ads.length; i++) {
                    if (shown.indexOf(this.ads[i]) < 0) return { id: this.ads[i], slot: slot.slotName, user: window.richieGlobalParams("user") };
                }
                return null;
            },
            didShowAdForSlot: function(id, slot) {
                (this.state[slot] = this.state[slot] || []).push(id);
                window.setRichieGlobalParams("last", id, 60);
            },
            didNotShowAdForSlot: function(id, slot) { window.setRichieGlobalParams("failed", id, 0); },
            getState: function() { return this.state; }
        }; } };
    """

    /**
     * The script reads user through its global-params getter.
     */
    private val values = mutableMapOf<String, String?>("user" to "u1")
    /**
     * Only the three-argument set records an age, so a missing entry shows which set the bridge
     * called.
     */
    private val maxAges = mutableMapOf<String, Int>()
    private val store = object : ReadWriteKeyValueStore {
        override fun get(key: String) = values[key]
        override fun set(key: String, value: String?) {
            values[key] = value
        }
        override fun set(key: String, value: String?, maxAge: Int) {
            values[key] = value
            maxAges[key] = maxAge
        }
    }

    @Test
    fun runsTheSelectorScriptThroughItsBridge() {
        val selector = SlotAdSelector(script, store)
        selector.setState("""{"top": ["old"]}""")
        selector.enableAd("old")
        // An id with quotes and a newline checks that arguments are escaped on their way into the
        // script.
        selector.enableAd("new'\"\n")

        assertEquals(JSONArray(listOf("old", "new'\"\n")).toString(), selector.getAdList())
        val ad = JSONObject(selector.getAd("top")!!)
        assertEquals("new'\"\n", ad.getString("id"))
        assertEquals("top", ad.getString("slot"))
        assertEquals("u1", ad.getString("user"))

        selector.adDidDisplay("new'\"\n", "top")
        // With both ads shown in top the script returns null, which comes back as the string null.
        assertEquals("null", selector.getAd("top"))
        assertEquals("new'\"\n", values["last"])
        assertEquals(60, maxAges["last"])
        selector.adDidNotDisplay("old", "side")
        assertEquals("old", values["failed"])
        // No age is recorded for failed, so the script's max age of 0 reached the store through
        // the two-argument set.
        assertEquals(null, maxAges["failed"])
        assertEquals(2, JSONObject(selector.getState()!!).getJSONArray("top").length())

        selector.release()
        // After release the list is null rather than an empty JSON array.
        assertNull(selector.getAdList())
    }
}
