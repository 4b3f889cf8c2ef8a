package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.analytics.http.AnalyticsConfig
import java.net.URL

/**
 * The app's remote configuration: the addresses of its content and services, and its settings.
 */
data class Appconfig(
    @SerializedName("app_content_url")
    val appContentUrl: URL,
    @SerializedName("app_content_compositions")
    val appContentCompositions: List<String>?,
    @SerializedName("book_prefix_url")
    val bookPrefixUrl: URL,
    @SerializedName("album_prefix_url")
    val albumPrefixUrl: URL?,
    @SerializedName("book_access_prefix_url")
    val bookAccessPrefixUrl: URL?,
    @SerializedName("album_access_prefix_url")
    val albumAccessPrefixUrl: URL?,
    @SerializedName("ratings_prefix_url")
    val ratingsPrefixUrl: URL?,
    @SerializedName("reading_list_sync_url")
    val readingListSyncUrl: URL?,
    @SerializedName("reading_position_sync_url")
    val readingPositionSyncUrl: URL?,
    @SerializedName("read_books_list_sync_url")
    val readBooksListSyncUrl: URL?,
    @SerializedName("customer_recommendation_url")
    val customerRecommendationUrl: URL?,
    @SerializedName("product_recommendation_url")
    val productRecommendationUrl: URL?,
    @SerializedName("access_token_verify_url")
    val accessTokenVerifyUrl: URL?,
    @SerializedName("emailverify_prefix_url")
    val emailverifyPrefixUrl: URL?,
    @SerializedName("manage_account_url")
    val manageAccountUrl: URL?,
    @SerializedName("faq_url")
    val faqUrl: URL?,
    @SerializedName("contact_url")
    val contactUrl: URL?,
    @SerializedName("feedback_url")
    val feedbackUrl: URL?,
    @SerializedName("privacy_policy_url")
    val privacyPolicyUrl: URL?,
    @SerializedName("analytics_config")
    val analyticsConfig: AnalyticsConfig?,
    @SerializedName("alert")
    val alert: AlertDescription?,
    @SerializedName("richie_app_id")
    val richieAppId: String?,
    @SerializedName("server_name")
    val serverName: String?,
    @SerializedName("editions_issue_list_url")
    val editionsIssueListUrl: URL?,
    @SerializedName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    @SerializedName("editions_issue_metadata_url")
    val editionsIssueMetadataUrl: URL?,
    @SerializedName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerializedName("enable_crosswords")
    val enableCrosswords: Boolean?,
    @SerializedName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    @SerializedName("key")
    val key: String?,
    @SerializedName("iv")
    val iv: String?,
)
