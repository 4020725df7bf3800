package io.voodoo.adn.sdk.open

class AdnAdRequest private constructor(val placementId: String?, val bidResponse: String?) {
    companion object {
        /** A request for the ad that a bid response, won by this SDK, carries. */
        @JvmStatic
        fun bidRequest(placementId: String?, bidResponse: String?) = AdnAdRequest(placementId, bidResponse)
    }
}
