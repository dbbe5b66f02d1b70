/*
 * Retrofit declaration of the backend calls: category pages by URL and domain, content pages by
 * id, paged children of a parent, analytics posts and searches by type. Each method returns an
 * unexecuted Call whose body is read into the nullable Page*Set or SearchSet shapes, and the
 * caller decides whether to execute or enqueue it. Every shape nests its lists under nullable
 * wrappers, so readers must check each level.
 */
package ee.qualeno.ohtujutt.service

import ee.qualeno.ohtujutt.model.AnalyticsItem
import ee.qualeno.ohtujutt.model.PageCategorySet
import ee.qualeno.ohtujutt.model.PageIdentifierSet
import ee.qualeno.ohtujutt.model.PageParentSet
import ee.qualeno.ohtujutt.model.SearchSet
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NetworkService {
    @GET("page/category")
    fun loadPageByUrl(@Query("url") url: String, @Query("domain") domain: String): Call<PageCategorySet>

    @GET("page/content/{id}")
    fun loadPageByContentId(@Path("id") id: Long, @Query("related") related: Int): Call<PageIdentifierSet>

    @GET("page/parent/{parentId}")
    fun loadPageByParentId(@Path("parentId") parentId: Long, @Query("page") page: Int, @Query("limit") limit: Int): Call<PageParentSet>

    @POST("analytics")
    fun sendAnalytics(@Body data: List<AnalyticsItem>): Call<Any>

    /**
     * json is sent as it is, so the caller percent-encodes it.
     */
    @GET("search/{type}")
    fun search(@Path("type") type: String, @Query("json", encoded = true) json: String): Call<SearchSet>
}
