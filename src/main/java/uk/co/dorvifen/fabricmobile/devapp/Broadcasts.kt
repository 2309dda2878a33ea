/*
 * Holds the fixed strings that parts of the app share for internal messages: by the naming used
 * throughout, BROADCAST_ values are action strings and INTENT_ values are keys for extra data,
 * grouped loosely by feature. Each is a const val, so Kotlin copies the literal into every caller
 * at compile time. All values are distinct and match only exactly, case included, so senders and
 * receivers should use the constant rather than retyped text.
 */
package uk.co.dorvifen.fabricmobile.devapp

/**
 * Fabric Internal Broadcasts
 */
object Broadcasts {
    //Switch
    const val BROADCAST_SWITCH_TAB = "switchTab"

    //ISSUES
    const val BROADCAST_OPEN_ISSUE = "openIssue"
    const val BROADCAST_FOOTER_TAP = "footerTap"
    const val BROADCAST_COVER_TAP = "coverTap"
    const val BROADCAST_CAROUSEL_TAP = "carouselTap"
    const val BROADCAST_CAROUSEL_NEXTPAGE = "carouselNextPage"
    const val BROADCAST_LONGCLICK_ISSUE = "longclickIssue"
    const val BROADCAST_CANCEL_ISSUE_DOWNLOAD = "cancelIssueDownload"
    const val BROADCAST_CANCEL_ISSUE_UPDATE = "cancelIssueUpdate"
    /**
     * The value is 'issueHasBeenArchived', not a form of the constant name, so a text search must
     * use this spelling.
     */
    const val BROADCAST_ARCHIVE_ISSUE = "issueHasBeenArchived"
    const val BROADCAST_UNSUPPORTED_ISSUE = "unsupportedIssue"
    const val BROADCAST_INVALIDATE_LATEST_ISSUE_ON_CURRENT_SCREEN =
        "invalidateLatestIssueOnCurrentScreen"

    const val BROADCAST_ISSUE_DEEP_LINK = "issueDeeplink"

    // Issue Download
    const val BROADCAST_DOWNLOAD_ISSUE = "downloadIssue"
    /**
     * The value is the shortened 'subsLogin', as BROADCAST_GET_SUBSCRIPTION_INFO uses 'subsInfo'.
     */
    const val BROADCAST_SUBSCRIBER_LOGIN = "subsLogin"
    const val BROADCAST_SUBSCRIPTION_MODIFIED = "subscriptionModified"
    const val BROADCAST_SUBSCRIPTION_STATUS_CHECK = "subscriptionCheck"
    const val BROADCAST_SUBSCRIPTION_STATUS_CHECK_RESPONSE = "subscriptionCheckResponse"
    const val BROADCAST_GET_SUBSCRIPTION_INFO = "subsInfo"
    /**
     * The single-issue purchase value is 'purchaseSingle', paired in wording with 'unlockSingle'
     * rather than with the constant's name.
     */
    const val BROADCAST_PURCHASE_ISSUE = "purchaseSingle"
    const val BROADCAST_PURCHASE_BUNDLE = "purchaseBundle"
    const val BROADCAST_PURCHASE_SUB = "purchaseSubscription"
    const val BROADCAST_PURCHASE_PROMO = "purchasePromo"
    const val BROADCAST_PURCHASE_CYSE = "cysePopup"
    const val BROADCAST_PURCHASE_CYC = "cycPopup"
    const val BROADCAST_PURCHASE_BIB = "bibPopup"
    const val BROADCAST_PURCHASE_SPECIAL_SUBSCRIPTION = "specialSubscriptionPopup"
    /**
     * Sits among the actions but carries the INTENT_ prefix, as INTENT_ON_PRICES_TYPE does, so it
     * names an extra key rather than an action.
     */
    const val INTENT_PURCHASE_FLOW_EVENT_RESPONSE_INT = "billingFlowResponseInt"
    const val BROADCAST_UNLOCK_ALL = "unlockAllIssues"
    const val BROADCAST_UNLOCK_ISSUE = "unlockSingle"
    const val BROADCAST_ON_PRICES = "onPrices"
    const val INTENT_ON_PRICES_TYPE = "onPricesType"
    const val BROADCAST_ON_PURCHASE_FLOW_EVENT = "onPurchaseFlowEvent"
    const val BROADCAST_DEBUG = "debugDialog"
    const val BROADCAST_POPUP = "genericPopup"
    const val BROADCAST_SNACKBAR = "showSnackbar"
    const val BROADCAST_UPDATE_ISSUE = "updateIssue"
    /**
     * The value is 'retryDownloadIssue', while BROADCAST_RETRY_ISSUE_UPDATE keeps to its name as
     * 'retryIssueUpdate'.
     */
    const val BROADCAST_RETRY_ISSUE = "retryDownloadIssue"
    const val BROADCAST_RETRY_ISSUE_UPDATE = "retryIssueUpdate"
    const val BROADCAST_ISSUE_MODIFIED = "issueModified"
    const val BROADCAST_PRICES_MODIFIED = "pricesModified"
    const val BROADCAST_NO_INTERNET_POPUP = "noInternetPopup"
    const val BROADCAST_LOW_SPACE_WARNING = "lowSpaceWarning"
    const val BROADCAST_LOW_SPACE_ERROR = "lowSpaceError"
    const val BROADCAST_DOWNLOAD_PAUSED_NO_WIFI = "downloadPausedNoWifi"
    const val BROADCAST_DOWNLOAD_PAUSED_NO_CONNECTION = "downloadPausedNoConnection"
    const val BROADCAST_ACTIVE_DOWNLOAD_CANCELLED = "activeDownloadCancelled"
    const val BROADCAST_FINISHED_REFRESHING = "finishedRefreshing"
    const val BROADCAST_FINISHED_REFRESHING_NO_CHANGES = "finishedRefreshingNoChanges"
    const val BROADCAST_DATA_CAPTURE_ACTION_COMPLETED = "dataCaptureActionCompleted"
    const val BROADCAST_REFRESH_PURCHASES = "broadcastRefreshPurchases"
    /**
     * Starts upper-case, like 'NoConnection' and 'FinishedReadingFeed'; a lower-case spelling
     * elsewhere would not match.
     */
    const val BROADCAST_SKU_DETAILS_RESPONSE_LISTENER_FAILURE =
        "SkuDetailsResponseListenerFailure"
    /**
     * Formed from the action string above with 'Reason' appended.
     */
    const val INTENT_EXTRA_SKU_DETAILS_RESPONSE_LISTENER_FAILURE_REASON =
        "SkuDetailsResponseListenerFailureReason"

    const val BROADCAST_DISABLE_TIMER = "disableTimer"
    const val BROADCAST_RESTART_TIMER = "restartTimer"
    const val BROADCAST_PAUSE_TIMER = "pauseTimer"

    // Extras
    const val INTENT_EXTRA_ISSUE_ID = "issueId"
    const val INTENT_EXTRA_ISSUE_ID_ARRAY = "issueIdArray"
    const val INTENT_EXTRA_ISSUE_LEGACY_ID = "issueLegacyId"
    const val INTENT_EXTRA_IS_ACTIVE_SUBSCRIBER = "isActiveSubscriber"
    const val INTENT_EXTRA_IS_SUBSCRIBER = "isSubscriber"
    const val INTENT_EXTRA_PAGE_IN_ISSUE = "pageInIssue"
    /**
     * The timestamp key's value is 'subscriberSince'.
     */
    const val INTENT_EXTRA_SUBSCRIPTION_START_TIMESTAMP = "subscriberSince"
    /**
     * The four popup keys extend the 'genericPopup' value of BROADCAST_POPUP with a suffix each,
     * so all five stay distinct.
     */
    const val INTENT_EXTRA_POPUP_TITLE = "genericPopupTitle"
    const val INTENT_EXTRA_POPUP_MESSAGE = "genericPopupMessage"
    const val INTENT_EXTRA_POPUP_POSITIVE = "genericPopupPositive"
    const val INTENT_EXTRA_POPUP_NEGATIVE = "genericPopupNegative"
    const val INTENT_EXTRA_SNACKBAR_MESSAGE = "genericSnackbarMessage"
    const val INTENT_EXTRA_SNACKBAR_TIME = "genericSnackbarTime"
    /**
     * A dotted, package-style value unlike the other keys; BROADCAST_HISTORIC_PAGE_CHANGE uses the
     * same stem with '_MODIFIED' appended.
     */
    const val INTENT_EXTRA_HISTORIC_PAGE = "com.alrefen.imcreader.HISTORIC_PAGE"
    const val INTENT_EXTRA_NO_INTERNET_POPUP_REASON = "noInternetPopupReason"
    const val INTENT_EXTRA_SPACE_REMAINING_STRING = "spaceRemainingString"
    const val INTENT_EXTRA_SPECIAL_SUB_ALIAS = "specialSubscriptionAlias"
    const val INTENT_EXTRA_SPECIAL_IAP_ALIAS = "specialIapAlias"
    const val INTENT_EXTRA_SKU_ARRAY = "skuArray"
    const val INTENT_EXTRA_DEBUG_STRING = "debugString"
    const val INTENT_EXTRA_TAB_TITLE = "tabTitle"

    // Broadcasts
    const val BROADCAST_FILTER_TAB_TAPPED = "broadcastIssueFilterTabTapped"
    const val BROADCAST_FILTER_CHANGE_TAB = "broadcastFilterChangeTab"

    const val BROADCAST_HISTORIC_PAGE_CHANGE = "com.alrefen.imcreader.HISTORIC_PAGE_MODIFIED"

    const val BROADCAST_NO_CONNECTION = "NoConnection"
    const val BROADCAST_FINISHED_READING_FEED = "FinishedReadingFeed"
    const val BROADCAST_ON_REFRESH = "onFeedRefresh"

    // Article-related
    const val INTENT_EXTRA_ARTICLE_ID = "articleId"

    const val BROADCAST_OPEN_ARTICLE = "openArticle"

    // Carousel-specific
    const val INTENT_EXTRA_CAROUSEL_ADAPT_LINK = "mediaAdaptDeepLink"
    const val INTENT_EXTRA_CAROUSEL_LINK = "mediaLink"
    const val INTENT_EXTRA_CAROUSEL_ACTION = "mediaAction"

    //DYNAMIC SCREENS
    const val BROADCAST_OPEN_DYNAMIC_SCREEN = "openDynamicScreen"

    /**
     * Ends in upper-case 'ID', whereas 'issueId' and 'articleId' end in 'Id'.
     */
    const val INTENT_EXTRA_DYNAMIC_SCREEN_ID = "dynamicScreenID"

    //WEB VIEW REFRESH
    const val BROADCAST_REFRESH_WEB_VIEWS = "refreshWebViews"

    //3RD PARTY OFFER
    const val BROADCAST_3RD_PARTY_OFFER = "thirdPartyOffer"

    const val INTENT_3RD_PARTY_OFFER_CODE = "thirdPartyCode"

    /**
     * 'showDatacapture' and 'datacaptureSent' use a lower-case c, while
     * 'dataCapturePermanentlyDisable' and 'dataCaptureActionCompleted' use an upper-case C.
     */
    const val BROADCAST_SHOW_DATA_CAPTURE = "showDatacapture"

    const val INTENT_EXTRA_DATA_CAPTURE_SENT = "datacaptureSent"

    const val INTENT_EXTRA_DATA_CAPTURE_PERMANENTLY_DISABLE =
        "dataCapturePermanentlyDisable"

    const val BROADCAST_ISSUE_DOWNLOAD_PROGRESSED =
        "issueDownloadProgressed"

    const val INTENT_EXTRA_STOREFRONT_FILTER = "filter"
    const val INTENT_EXTRA_SKU = "sku"

}
