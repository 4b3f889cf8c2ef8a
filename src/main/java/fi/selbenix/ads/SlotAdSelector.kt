/*
 * Runs a JavaScript ad selector inside an embedded Duktape engine and forwards slot, state and
 * display events to it. At construction the engine is created, a Java object is exposed to the
 * script as the global window for reading and writing global parameters, the selector script is
 * run, and its instance is stored in the JS global as. Every other method then evaluates a short
 * call on as, escaping Kotlin strings into JS literals and logging any exception instead of
 * throwing. If the engine cannot be created, or after release, the engine is null and evaluation
 * is skipped.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log

class SlotAdSelector(
  adSelectorJavascript: String,
  globalParameters: ReadWriteKeyValueStore
) : ISlotAdSelector {

  /**
   * Null when creation failed or after release.
   */
  private var duktape: Duktape?

  init {
    duktape = try {
      Duktape.create()
    } catch (error: Error) {
      Log.error("Could not load Duktape. Slot ads are effectively disabled.")
      Log.error(error)
      null
    }

    val adSelectorJavaInterface = object : AdSelectorJavaInterface {
      override fun richieGlobalParams(key: String?): String? {
        // A null key from the script reads as null without touching the store.
        return if (key == null) {
          null
        } else {
          globalParameters[key]
        }
      }

      override fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int) {
        if (key == null) {
          return
        }

        // A positive maxAge stores with that age; 0 or a negative value stores with no age given.
        if (maxAge > 0) {
          globalParameters.set(key, value, maxAge)
        } else {
          globalParameters[key] = value
        }
      }
    }

    // Must run before the selector script is evaluated, so that code which reads window while the
    // script loads finds the bridge.
    duktape?.set("window", AdSelectorJavaInterface::class.java, adSelectorJavaInterface)
    duktape?.evaluate(adSelectorJavascript)
    // Depends on the script above having defined adSelector; every later method calls methods on
    // as.
    duktape?.evaluate("var as = adSelector.getInstance()")
  }

  // Escapes a value for use inside a quoted JavaScript string literal
  private fun jsEscaped(value: String): String {
    // Backslashes are doubled first so the backslashes added by the later replacements are not
    // doubled again; for example a'b becomes a\'b.
    return value
      .replace("\\", "\\\\")
      .replace("'", "\\'")
      .replace("\"", "\\\"")
      .replace("\n", "\\n")
      .replace("\r", "\\r")
  }

  /**
   * Closing and nulling together mean later calls are skipped by the safe calls and never reach a
   * closed engine.
   */
  override fun release() {
    if (duktape != null) {
      duktape?.close()
      duktape = null
    }
  }

  override fun setState(state: String) {
    try {
      // The state goes in single quotes; jsEscaped handles both quote kinds, so either quoting
      // works.
      duktape?.evaluate("as.setState('${jsEscaped(state)}')")
    } catch (exception: Exception) {
      Log.error(exception)
    }
  }

  override fun enableAd(identifier: String) {
    Log.debug(
      object : Log.LogMessage {
        override fun message(): String {
          return "Enabling ad: $identifier"
        }
      }
    )

    try {
      duktape?.evaluate("as.enableAd(\"${jsEscaped(identifier)}\")")
    } catch (exception: Exception) {
      Log.error(exception)
    }
  }

  override fun getAdList(): String? {
    var returnValue: String? = null

    try {
      // The selector's list is turned into a JSON string inside JS, so only a string comes back;
      // any exception from evaluation or the cast is logged and null is returned.
      returnValue = duktape?.evaluate("JSON.stringify(as.getAdList())") as String
    } catch (exception: Exception) {
      Log.error(exception)
    }

    return returnValue
  }

  override fun getAd(slot: String): String? {
    Log.debug(
      object : Log.LogMessage {
        override fun message(): String {
          return  "slot: $slot"
        }
      }
    )

    // Builds a JSON object literal used directly as JS code; for slot top this gives
    // {"slotName":"top"}.
    val jsonSlot = "{\"slotName\":\"${jsEscaped(slot)}\"}"
    var returnValue: String? = null

    try {
      returnValue = duktape?.evaluate("JSON.stringify(as.getAd($jsonSlot))") as String?
    } catch (exception: Exception) {
      Log.error(exception)
    }

    return returnValue
  }

  override fun adDidDisplay(adIdentifier: String, slotName: String) {
    Log.debug(
      object : Log.LogMessage {
        override fun message(): String {
          return "$adIdentifier, $slotName"
        }
      }
    )
    try {
      // Both values are escaped separately, since either may hold quotes.
      duktape?.evaluate("as.didShowAdForSlot('${jsEscaped(adIdentifier)}', '${jsEscaped(slotName)}')")
    } catch (exception: Exception) {
      Log.error(exception)
    }
  }

  override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
    Log.debug(
      object : Log.LogMessage {
        override fun message(): String {
          return "$adIdentifier, $slotName"
        }
      }
    )
    try {
      duktape?.evaluate("as.didNotShowAdForSlot('${jsEscaped(adIdentifier)}', '${jsEscaped(slotName)}')")
    } catch (exception: Exception) {
      Log.error(exception)
    }
  }

  override fun getState(): String? {
    var returnValue: String? = null
    // As in getAdList, failure is logged and leaves the result null.
    try {
      returnValue = duktape?.evaluate("JSON.stringify(as.getState())") as String
    } catch (exception: Exception) {
      Log.error(exception)
    }

    return returnValue
  }

  /**
   * Its methods are what the script sees on window, since the engine binds this interface type,
   * not the object's own class.
   */
  interface AdSelectorJavaInterface {
    fun richieGlobalParams(key: String?): String?
    fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int)
  }
}
