/*
 * Declares the customer side of the marketplace HTTP API as a Retrofit interface, and Retrofit
 * generates its implementation. Each suspend method sends one request and returns the decoded
 * body, or throws when the response is not successful. Paths have no leading slash, so they
 * resolve against the base URL given to Retrofit. Request bodies are either typed classes or loose
 * maps whose keys the caller picks. Query arguments left null are left out of the URL.
 */
package shop.vybz.market.core.network

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The customer-facing HTTP API of the marketplace server.
 */
interface CustomerApi {

    // ── AUTH / identity ──────────────────────────────────────────────────────────────────────

    @POST("api/auth/accept-terms")
    suspend fun acceptTerms(): AcceptTermsResponse

    /**
     * No id is sent, so the server picks the profile from the request itself; the PUT below on the
     * same path also replies with a Profile.
     */
    @GET("api/auth/profile")
    suspend fun profile(): Profile

    @PUT("api/auth/profile")
    suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards String>): Profile

    // ── DELIVERY platform (customer side) ──────────────────────────────────────────────────────

    @GET("api/delivery/zone")
    suspend fun deliveryZone(): DeliveryZoneResponse

    /** Asks the server for a delivery quote for a basket. */
    @POST("api/delivery/quote")
    suspend fun deliveryQuote(@Body body: DeliveryQuoteRequest): DeliveryQuote

    /**
     * Replies with a bare JSON array rather than one of the wrapper response types used by the
     * listing calls.
     */
    @GET("api/customer/delivery-jobs/active")
    suspend fun activeDeliveryJobs(): List<ActiveDeliveryJob>

    /** Sends the customer's location for a delivery job. */
    @POST("api/customer/delivery-jobs/{id}/location")
    suspend fun pushDeliveryLocation(
        @Path("id") id: Long,
        @Body body: Map<String, Double>,
    ): Map<String, @JvmSuppressWildcards String>

    // ── VENDORS / discovery ───────────────────────────────────────────────────────────────────

    @GET("api/products/avenues")
    suspend fun avenues(): AvenuesResponse

    /**
     * Takes no parameters, so the whole category list comes back in one response with no paging.
     */
    @GET("api/products/categories")
    suspend fun categories(): CategoriesResponse

    /**
     * Like categories(), this fetches the full brand list in one call with no query parameters.
     */
    @GET("api/products/brands")
    suspend fun brands(): BrandsResponse

    /**
     * The facets come back wrapped in a FacetsResponse, and no filter is sent.
     */
    @GET("api/products/audience-facets")
    suspend fun audienceFacets(): FacetsResponse

    /**
     * With the default null, limit is left out of the query string and the server's own default
     * count applies.
     */
    @GET("api/vendor/featured")
    suspend fun featuredVendors(@Query("limit") limit: Int? = null): VendorsResponse

    /**
     * Every filter is optional, and a null argument is dropped from the URL; vendorSearch(q =
     * "shoes") requests api/vendor/search?q=shoes with no avenue or limit.
     */
    @GET("api/vendor/search")
    suspend fun vendorSearch(
        @Query("q") q: String? = null,
        @Query("avenue") avenue: String? = null,
        @Query("limit") limit: Int? = null,
    ): VendorsResponse

    /** Public vendor profile. */
    @GET("api/vendor/{id}")
    suspend fun vendorProfile(@Path("id") id: Long): ApiVendorProfile

    /** Fulfillment info for the given vendors, keyed by vendor. */
    @POST("api/vendor/fulfillment-info")
    suspend fun fulfillmentInfo(@Body body: VendorIdsBody): Map<String, FulfillmentInfo>

    // ── CATALOGUE / products ─────────────────────────────────────────────────────────────────

    /** Product listing, filtered by the given query parameters. */
    @GET("api/products")
    suspend fun products(
        @Query("status") status: String? = null,
        @Query("category") category: String? = null,
        @Query("exclude_category") excludeCategory: String? = null,
        @Query("vendor_id") vendorId: Long? = null,
        @Query("avenue") avenue: String? = null,
        @Query("brand") brand: String? = null,
        @Query("imported") imported: String? = null,
        @Query("age_group") ageGroup: String? = null,
        @Query("gender") gender: String? = null,
        @Query("season_event") seasonEvent: String? = null,
        @Query("q") q: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
    ): ProductsResponse

    /** Customer-facing product lanes. */
    @GET("api/products/lanes")
    suspend fun lanes(@Query("avenue") avenue: String? = null): LanesResponse

    /** Single product. */
    @GET("api/products/{id}")
    suspend fun product(@Path("id") id: Long): ApiProduct

    // ── ANALYTICS ─────────────────────────────────────────────────────────────────────────────

    @POST("api/analytics/view")
    suspend fun trackView(@Body body: Map<String, @JvmSuppressWildcards Any?>): ResponseBody

    /**
     * The reply is handed back raw as a ResponseBody and never decoded, so any reply shape is
     * accepted.
     */
    @POST("api/analytics/click")
    suspend fun trackClick(@Body body: Map<String, @JvmSuppressWildcards Any?>): ResponseBody

    /**
     * Values are Any? so mixed types and nulls fit in one map, and the converter serializes each
     * value by its runtime type when the call is made.
     */
    @POST("api/analytics/event")
    suspend fun trackEvent(@Body body: Map<String, @JvmSuppressWildcards Any?>): ResponseBody

    /**
     * This uses the same untyped map body as the tracking calls, so the caller decides which keys
     * attach the session.
     */
    @POST("api/analytics/session/attach")
    suspend fun attachSession(@Body body: Map<String, @JvmSuppressWildcards Any?>): ResponseBody

    // ── PAYMENTS / checkout ───────────────────────────────────────────────────────────────────

    @POST("api/payment/generate-checkout")
    suspend fun generateCheckout(@Body body: Map<String, @JvmSuppressWildcards Any?>): CheckoutResponse

    /** Status of a transaction by its `txid`. */
    @GET("api/payment/transaction-status/{txid}")
    suspend fun transactionStatus(@Path("txid") txid: String): ApiTransaction

    // ── REVIEWS — product reviews ─────────────────────────────────────────────────────────────

    @GET("api/reviews/product/{id}")
    suspend fun productReviews(
        @Path("id") id: Long,
        @Query("offset") offset: Int? = null,
        @Query("limit") limit: Int? = null,
    ): ReviewsResponse

    /**
     * The nullable return lets Retrofit give back null for a response without a body instead of
     * throwing, and updateReview below does the same.
     */
    @POST("api/reviews/product/{id}")
    suspend fun createReview(@Path("id") id: Long, @Body body: ReviewBody): ApiReview?

    @PUT("api/reviews/{id}")
    suspend fun updateReview(@Path("id") id: Long, @Body body: ReviewBody): ApiReview?

    @DELETE("api/reviews/{id}")
    suspend fun deleteReview(@Path("id") id: Long): ResponseBody

    // ── FAVORITE STORES ───────────────────────────────────────────────────────────────────────

    @GET("api/customer/favorite-stores")
    suspend fun favoriteStores(): List<FavoriteStore>

    /**
     * The server's created FavoriteStore is decoded and returned, so the caller has the stored
     * record without listing again.
     */
    @POST("api/customer/favorite-stores")
    suspend fun addFavoriteStore(@Body body: VendorIdBody): FavoriteStore

    /**
     * The path takes the vendor's id, not an id of the favorite record, so the vendor id sent to
     * addFavoriteStore is the one that removes it.
     */
    @DELETE("api/customer/favorite-stores/{vendorId}")
    suspend fun deleteFavoriteStore(@Path("vendorId") vendorId: Long): ResponseBody

    // ── SAVED "for later" ITEMS ────────────────────────────────────────────────────────────────

    @GET("api/customer/saved-items")
    suspend fun savedItems(): SavedListsResponse

    /**
     * The reply is decoded as a loose map, so its fields are read by key with no compile-time
     * check.
     */
    @POST("api/customer/saved-items")
    suspend fun addSavedItem(@Body body: SavedItemBody): Map<String, Any?>

    /**
     * The id in the path is the saved item's own id, the same one that moveSavedItem takes.
     */
    @DELETE("api/customer/saved-items/{id}")
    suspend fun deleteSavedItem(@Path("id") id: Long): ResponseBody

    /** Moves a saved item. */
    @POST("api/customer/saved-items/{id}/move")
    suspend fun moveSavedItem(@Path("id") id: Long): Map<String, Any?>

    // ── SAVED ADDRESSES ───────────────────────────────────────────────────────────────────────

    @GET("api/auth/addresses")
    suspend fun addresses(): List<SavedAddress>

    /**
     * Address fields go as a free-form map with Any? values, and the stored SavedAddress comes
     * back decoded.
     */
    @POST("api/auth/addresses")
    suspend fun createAddress(@Body body: Map<String, @JvmSuppressWildcards Any?>): SavedAddress

    /**
     * The body has the same untyped shape as createAddress, and the address is chosen by the id in
     * the path.
     */
    @PUT("api/auth/addresses/{id}")
    suspend fun updateAddress(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SavedAddress

    /**
     * Nothing in the reply is decoded; only a failing status is surfaced, as an exception.
     */
    @DELETE("api/auth/addresses/{id}")
    suspend fun deleteAddress(@Path("id") id: Long): ResponseBody

    // ── CART ──────────────────────────────────────────────────────────────────────────────────

    /** Sync the cart to the server. */
    @PUT("api/customer/cart")
    suspend fun syncCart(@Body body: CartSyncBody): CartSyncResponse

    // ── REORDER SUBSCRIPTIONS ──────────────────────────────────────────────────────────────────

    @GET("api/customer/subscriptions")
    suspend fun reorderSubscriptions(): SubscriptionsResponse

    /**
     * Any? values let numbers, strings and nulls share one body, unlike the string-only map that
     * updateReorderSubscription takes.
     */
    @POST("api/customer/subscriptions")
    suspend fun addReorderSubscription(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): ReorderSubscription

    /**
     * This is a PATCH whose map holds only strings, so the caller must turn any non-text field
     * into text first.
     */
    @PATCH("api/customer/subscriptions/{id}")
    suspend fun updateReorderSubscription(
        @Path("id") id: Long,
        @Body body: Map<String, @JvmSuppressWildcards String>,
    ): ReorderSubscription

    // ── SUPPORT tickets ────────────────────────────────────────────────────────────────────────

    @GET("api/customer/support/tickets")
    suspend fun supportTickets(): List<SupportTicket>

    /**
     * The ticket that was created is decoded from the reply and returned as a SupportTicket.
     */
    @POST("api/customer/support/tickets")
    suspend fun createTicket(@Body body: TicketBody): SupportTicket

    /**
     * The path id is the ticket's id; the reply is not typed and comes back as a loose map.
     */
    @POST("api/customer/support/tickets/{id}/replies")
    suspend fun replyTicket(
        @Path("id") id: Long,
        @Body body: TicketReplyBody,
    ): Map<String, Any?>

    // ── ORDERS / receipts / cancellation ───────────────────────────────────────────────────────

    @GET("api/customer/orders")
    suspend fun orders(): List<ApiOrder>

    /**
     * Like orders(), this expects a bare JSON array and not a wrapper object.
     */
    @GET("api/customer/pending-payments")
    suspend fun pendingPayments(): List<PendingPayment>

    /** Streams the receipt of an order by its `txid`. */
    @GET("api/customer/orders/{txid}/receipt")
    @Streaming
    suspend fun receipt(@Path("txid") txid: String): ResponseBody

    /** Customer-initiated cancellation request for a sale. */
    @POST("api/customer/sales/{id}/cancel-request")
    suspend fun requestCancellation(
        @Path("id") saleId: Long,
        @Body body: CancellationRequestBody,
    ): Map<String, Any?>

    // ── NOTIFICATIONS — push tokens ────────────────────────────────────────────────────────────

    @POST("api/customer/push-token")
    suspend fun registerPushToken(@Body body: PushTokenBody): PushTokenResponse

    @HTTP(method = "DELETE", path = "api/customer/push-token", hasBody = true)
    suspend fun clearPushToken(@Body body: PushTokenBody): PushTokenResponse
}
