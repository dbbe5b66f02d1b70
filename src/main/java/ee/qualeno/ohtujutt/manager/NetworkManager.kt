/*
 * Wraps a Retrofit client for the broadcaster API. It maps each ContentSource to the category
 * slug, domain or search category that source needs, and returns Retrofit Calls that have not run
 * yet, for callers to enqueue or execute. The base host comes from a system property when that is
 * set, and otherwise from a built-in default. It is fixed when the companion object initializes.
 * isReachable is a separate check of the device's active network, not of the API host.
 */
package ee.qualeno.ohtujutt.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import ee.qualeno.ohtujutt.model.AnalyticsItem
import ee.qualeno.ohtujutt.model.ContentSource
import ee.qualeno.ohtujutt.model.PageCategorySet
import ee.qualeno.ohtujutt.model.PageIdentifierSet
import ee.qualeno.ohtujutt.model.PageParentSet
import ee.qualeno.ohtujutt.model.SearchSet
import ee.qualeno.ohtujutt.service.NetworkService
import java.net.URLEncoder
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkManager(val context: Context) {

    companion object {
        /**
         * Read once, so setting the property after the class is first used has no effect. Retrofit
         * requires this value to end with a slash.
         */
        private val API_HOST: String = System.getProperty("ohtujutt.api.host") ?: "https://api.broadcaster.example/"

        private const val MAIN_OHTUJUTT_CATEGORY: String = "vikerraadio-ohtujutt"
        private const val MAIN_SKAZKI_CATEGORY: String = "skazki-raadio4"

        private const val MAIN_OHTUJUTT_DOMAIN: String = "main.broadcaster.example"
        private const val MAIN_SKAZKI_DOMAIN: String = "plus.broadcaster.example"

        /**
         * Sent only by the query search. The category search takes its id from the caller.
         */
        private const val SEARCH_SKAZKI_CATEGORY: Int = 5108
        private const val SEARCH_OHTUJUTT_CATEGORY: Int = 5090
    }

    // Retrofit
    private val service: NetworkService

    // OkHttp
    private val httpClient: OkHttpClient

    /**
     * OkHttpClient uses its defaults here, with no interceptors or timeouts set, and Gson converts
     * both request bodies and responses.
     */
    init {
        // Services
        httpClient = OkHttpClient()
        service = Retrofit.Builder()
            .baseUrl(API_HOST)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NetworkService::class.java)
    }

    fun isReachable(): Boolean {
        // activeNetwork arrived in API 23; older devices fall back to activeNetworkInfo.
        if (Build.VERSION.SDK_INT >= 23) {
            val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network: Network? = connectivityManager.activeNetwork
            val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)

            // Only cellular, Wi-Fi and Ethernet transports count, so a network on any other
            // transport returns false. A matching transport does not prove that the internet can
            // be reached.
            return if (networkCapabilities != null) {
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            } else {
                false
            }
        } else {
            // If the cast fails, the result is null and the method returns false.
            val connectivityManager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnectedOrConnecting) {
                    return true
                }
            }
            return false
        }
    }


    /**
     * Any source other than OHTUJUTT gets the skazki values. The same rule holds in
     * loadPageByCategory and in the query search.
     */
    fun loadMainCategory(source: ContentSource): Call<PageCategorySet> {
        return loadPageByCategory(
            if (source == ContentSource.OHTUJUTT) MAIN_OHTUJUTT_CATEGORY else MAIN_SKAZKI_CATEGORY, source)
    }

    fun loadPageByCategory(category: String, source: ContentSource): Call<PageCategorySet> {
        return service.loadPageByUrl(category,
            if (source == ContentSource.OHTUJUTT) MAIN_OHTUJUTT_DOMAIN else MAIN_SKAZKI_DOMAIN)
    }

    fun loadPageByContentIdentifier(identifier: Long, source: ContentSource): Call<PageIdentifierSet> {
        return service.loadPageByContentId(identifier, 1)
    }

    fun loadPageByParentIdentifier(parentIdentifier: Long, source: ContentSource): Call<PageParentSet> {
        return service.loadPageByParentId(parentIdentifier, 1, 50)
    }


    fun sendAnalytics(data: List<AnalyticsItem>): Call<Any> {
        return service.sendAnalytics(data)
    }

    fun search(category: Long,
               source: ContentSource,
               episodes: Boolean = false): Call<SearchSet> {
        // Builds the search filter as JSON that is already percent-encoded. The category is
        // concatenated as it is, and episodes adds an allTypes flag. This overload asks for up to
        // 1000 results.
        val json: String = "%7B%22total%22:0,%22page%22:1,%22limit%22:1000,%22offset%22:0,%22phrase%22:%22%22,%22category%22:%22" +
                category +
                "%22" +
                (if (episodes) ",%22allTypes%22:%221%22" else "") +
                ",%22publicStart%22:%22%22,%22publicEnd%22:%22%22,%22timeFromSchedule%22:false,%22types%22:%5B%22media%22%5D,%22viewTypes%22:%5B%22episode%22,%22movie%22%5D%7D"

        return service.search("audio", json)
    }

    fun search(query: String,
               source: ContentSource,
               episodes: Boolean = false): Call<SearchSet> {
        val category: Int = if (source == ContentSource.OHTUJUTT) SEARCH_OHTUJUTT_CATEGORY else SEARCH_SKAZKI_CATEGORY
        // The phrase is form-encoded with URLEncoder, so spaces become + and a quote becomes %22,
        // which keeps the JSON string intact. For example, the query "hunt ja" gives the phrase
        // %22hunt+ja%22. This overload asks for up to 100 results.
        val json: String = "%7B%22total%22:0,%22page%22:1,%22limit%22:100,%22offset%22:0,%22phrase%22:" +
                "%22" + URLEncoder.encode(query, "utf-8") + "%22" +
                ",%22category%22:%22" +
                category +
                "%22" +
                (if (episodes) ",%22allTypes%22:%221%22" else "") +
                ",%22publicStart%22:%22%22,%22publicEnd%22:%22%22,%22timeFromSchedule%22:false,%22types%22:%5B%22media%22%5D,%22viewTypes%22:%5B%22episode%22,%22movie%22%5D%7D"

        return service.search("audio", json)
    }
}
