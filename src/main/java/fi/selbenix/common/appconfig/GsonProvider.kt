/*
 * Builds one shared Gson on first use, with deserializers for Date, Guid and URL plus whatever
 * registerTypeAdapters adds; AppconfigHolder parses the app config with it.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import java.net.URL
import java.util.Date

internal object GsonProvider {

    val defaultGson: Gson by lazy {
        val builder = GsonBuilder()
        builder.registerTypeAdapter(Date::class.java, DateParser())
        builder.registerTypeAdapter(Guid::class.java, GuidParser())
        builder.registerTypeAdapter(URL::class.java, UrlParser())
        registerTypeAdapters(builder)
        builder.create()
    }

}
