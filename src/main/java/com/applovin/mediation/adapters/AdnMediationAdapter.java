/*
 * Connects the MAX mediation adapter interfaces to the Adn SDK for interstitial and rewarded
 * fullscreen ads. SDK setup runs once for all adapter instances, guarded by a static flag, and
 * later initialize calls get the stored status back. Every signal, init and load call first sends
 * the privacy flags MAX supplied to the SDK. Signal collection fetches a bid token for the
 * requested format, and MAX later hands back the matching bid response, which load passes to a new
 * ad instance. That instance's listener turns Adn callbacks and errors into MAX listener calls,
 * show checks the held instance before displaying it, and onDestroy detaches and frees both ads.
 */
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.MaxSignalProvider;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import io.voodoo.adn.sdk.open.AdnAd;
import io.voodoo.adn.sdk.open.AdnAdError;
import io.voodoo.adn.sdk.open.AdnAdPlacement;
import io.voodoo.adn.sdk.open.AdnAdRequest;
import io.voodoo.adn.sdk.open.AdnBidTokenCallback;
import io.voodoo.adn.sdk.open.AdnFullscreenAd;
import io.voodoo.adn.sdk.open.AdnFullscreenAdListener;
import io.voodoo.adn.sdk.open.AdnMediationType;
import io.voodoo.adn.sdk.open.AdnSdk;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance holds at most one interstitial and one rewarded ad at a time, and each load
 * replaces the held reference for its format.
 */
public class AdnMediationAdapter extends MediationAdapterBase implements MaxSignalProvider, MaxInterstitialAdapter, MaxRewardedAdapter
{
    /**
     * Static, so every adapter instance shares it; compareAndSet in initialize lets exactly one
     * caller start SDK setup.
     */
    private final static AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Null before the first initialize call, INITIALIZING while the SDK callback is pending, then
     * success or failure; later initialize callers receive this value.
     */
    private static MaxAdapter.InitializationStatus initStatus;

    /**
     * Set by the matching load method, read by the show methods, and cleared by onDestroy.
     */
    private AdnFullscreenAd interstitialAd;
    private AdnFullscreenAd rewardedAd;

    /**
     * log, getApplicationContext, configureReward, getReward and shouldAlwaysRewardUser are not
     * declared here and are inherited through the base class that receives the SDK.
     */
    public AdnMediationAdapter(final AppLovinSdk sdk)
    {
        super(sdk);
    }

    /*
     * Utils
     */

    private AdnAdPlacement toAdnAdPlacement(MaxAdFormat maxAdFormat)
    {
        // Only interstitial and rewarded formats map to a placement; any other format yields null,
        // which collectSignal treats as unsupported.
        if(MaxAdFormat.INTERSTITIAL == maxAdFormat)
            return AdnAdPlacement.INTERSTITIAL;
        else if(MaxAdFormat.REWARDED == maxAdFormat)
            return AdnAdPlacement.REWARDED;
        else
            return null;
    }

    /**
     * Any Adn error outside the seven listed cases becomes UNSPECIFIED; a null argument would
     * throw NullPointerException from the switch.
     */
    private MaxAdapterError toMaxError(final AdnAdError adnAdError)
    {
        return switch (adnAdError) {
            case NO_CONNECTION -> MaxAdapterError.NO_CONNECTION;
            case TIMEOUT -> MaxAdapterError.TIMEOUT;
            case BAD_REQUEST -> MaxAdapterError.BAD_REQUEST;
            case SERVER_ERROR -> MaxAdapterError.SERVER_ERROR;
            case NO_FILL-> MaxAdapterError.NO_FILL;
            case AD_EXPIRED -> MaxAdapterError.AD_EXPIRED;
            case INTERNAL_ERROR -> MaxAdapterError.INTERNAL_ERROR;
            default -> MaxAdapterError.UNSPECIFIED;
        };
    }

    /**
     * A null Boolean means MAX did not supply the flag, so the SDK keeps its current setting
     * instead of being reset.
     */
    private void updatePrivacySettings(MaxAdapterParameters parameters)
    {
        final Boolean isAgeRestrictedUser = parameters.isAgeRestrictedUser();
        if (isAgeRestrictedUser != null)
            AdnSdk.setIsAgeRestrictedUser(isAgeRestrictedUser);

        final Boolean hasUserConsent = parameters.hasUserConsent();
        if (hasUserConsent != null)
            AdnSdk.setHasUserConsent(hasUserConsent);
    }

    /*
     * MaxSignalProvider
     */

    @Override
    public void collectSignal(MaxAdapterSignalCollectionParameters parameters, Activity activity, MaxSignalCollectionListener signalListener)
    {
        // A null placement sends the call to the else branch without touching the SDK.
        final AdnAdPlacement adnAdPlacement = toAdnAdPlacement(parameters.getAdFormat());
        if(null != adnAdPlacement)
        {
            log("Collecting signal...");

            // Privacy flags are pushed before the token request so the request sees the latest
            // values.
            updatePrivacySettings(parameters);

            // On success the token goes to MAX unchanged; on failure the Adn error's string form
            // becomes the failure message.
            AdnSdk.getBidToken(adnAdPlacement, new AdnBidTokenCallback()
            {
                @Override
                public void onAcquired(String bidToken)
                {
                    log("Signal collection successful");

                    signalListener.onSignalCollected(bidToken);
                }

                @Override
                public void onFailed(AdnAdError adnAdError)
                {
                    String errorMessage = adnAdError.toString();
                    log("Signal collection failed: " + errorMessage);

                    signalListener.onSignalCollectionFailed(errorMessage);
                }
            });
        }
        else
        {
            // Unsupported formats fail immediately, with no SDK call made.
            String errorMessage = "Signal collection failed: not implemented Ad format";
            signalListener.onSignalCollectionFailed(errorMessage);
        }
    }

    /*
    * Adapter info
    */

    @Override
    public String getAdapterVersion()
    {
        return "2.3.3.1";
    }

    /**
     * Reports the SDK's own version string, unlike getAdapterVersion, which returns a fixed value.
     */
    @Override
    public String getSdkVersion()
    {
        return AdnSdk.getVersion();
    }


    /*
     * Adapter
     */

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, final MaxAdapter.OnCompletionListener listener)
    {
        // With two concurrent callers, one gets true and runs setup; the other takes the else
        // branch and receives whatever status is stored at that moment, INITIALIZING if setup is
        // still pending.
        if (INITIALIZED.compareAndSet(false, true))
        {
            initStatus = MaxAdapter.InitializationStatus.INITIALIZING;

            log("Initializing Adn SDK");

            // The single testing flag drives both verbose SDK logging and SDK test mode.
            final boolean testMode = parameters.isTesting();
            AdnSdk.setVerbose(testMode);
            AdnSdk.setTestMode(testMode);

            // Privacy flags are set before SDK initialization so the SDK starts with them.
            updatePrivacySettings(parameters);

            // Uses the application context, not the activity. The flag stays true even when
            // success is false, so setup is not retried and later callers get INITIALIZED_FAILURE.
            AdnSdk.initialize(getApplicationContext(), AdnMediationType.MAX_ADS, success -> {
                log("Adn SDK finished initialization finished with status: " + (success ? "success" : "failure"));
                final MaxAdapter.InitializationStatus status = (success ? MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS : MaxAdapter.InitializationStatus.INITIALIZED_FAILURE);
                initStatus = status;
                listener.onCompletion(status, null);
            });
        }
        else
        {
            log("Adn SDK already initialized");
            listener.onCompletion(initStatus, null);
        }
    }

    /*
     * Interstitial
     */
    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener)
    {
        // The log says "bidding" only when the bid response is a valid string, but the request
        // below is built with bidRequest in either case.
        final String bidResponse = parameters.getBidResponse();
        final String placementId = parameters.getThirdPartyAdPlacementId();
        log("Loading " + (AppLovinSdkUtils.isValidString(bidResponse) ? "bidding " : "") + "interstitial ad for placement: " + placementId + "...");

        updatePrivacySettings(parameters);

        // Each load makes a new ad instance with a new listener bound to this call's placement and
        // MAX listener, so its callbacks reach the listener that asked for this load.
        interstitialAd = AdnSdk.getInterstitialAdInstance(activity, new InterstitialAdListener(parameters, listener));
        interstitialAd.load(AdnAdRequest.bidRequest(placementId, bidResponse));
    }

    /*
     * Rewarded
     */

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener)
    {
        final String bidResponse = parameters.getBidResponse();
        final String placementId = parameters.getThirdPartyAdPlacementId();
        log("Loading " + (AppLovinSdkUtils.isValidString(bidResponse) ? "bidding " : "") + "rewarded ad for placement: " + placementId + "...");

        updatePrivacySettings(parameters);

        // The new RewardedAdListener starts with hasGrantedReward false, so a reward earned on an
        // earlier ad never carries over.
        rewardedAd = AdnSdk.getRewardedAdInstance(activity, new RewardedAdListener(parameters, listener));
        rewardedAd.load(AdnAdRequest.bidRequest(placementId, bidResponse));
    }

    /**
     * Each listener is detached before destroy so the freed ad sends nothing more to MAX. Nulling
     * the fields makes a later show report a display failure.
     */
    @Override
    public void onDestroy()
    {
        if (interstitialAd != null)
        {
            interstitialAd.setListener(null);
            interstitialAd.destroy();
            interstitialAd = null;
        }

        if (rewardedAd != null)
        {
            rewardedAd.setListener(null);
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    // Display
    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener)
    {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        log("Showing interstitial ad: " + placementId + "...");
        // The order is null, then expired, then not ready. Checking expiry before canShow lets an
        // expired ad report AD_EXPIRED instead of the generic display error.
        if(null== interstitialAd)
        {
            log("Unable to show interstitial for " + placementId + ": ad is null");
            listener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, "Ad Display Failed"));
        }
        else if (interstitialAd.isExpired())
        {
            log("Unable to show interstitial for " + placementId + ": ad expired");
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_EXPIRED);
        }
        else if(!interstitialAd.canShow())
        {
            log("Unable to show interstitial for " + placementId + ": ad not ready");
            listener.onInterstitialAdDisplayFailed(new MaxAdapterError(MaxAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, "Ad Display Failed"));
        }
        else
        {
            // The outcome arrives through InterstitialAdListener: onAdImpression reports displayed
            // and onAdShowFailed reports failure.
            interstitialAd.show();
        }
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener)
    {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        log("Showing rewarded ad: " + placementId + "...");
        if(null== rewardedAd)
        {
            log("Unable to show rewarded for " + placementId + ": ad is null");
            listener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, "Ad Display Failed"));
        }
        else if (rewardedAd.isExpired())
        {
            log("Unable to show rewarded for " + placementId + ": ad expired");
            listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_EXPIRED);
        }
        else if(!rewardedAd.canShow())
        {
            log("Unable to show rewarded for " + placementId + ": ad not ready");
            listener.onRewardedAdDisplayFailed(new MaxAdapterError(MaxAdapterError.ERROR_CODE_AD_DISPLAY_FAILED, "Ad Display Failed"));
        }
        else
        {
            // configureReward runs before show, ahead of the close callback that reads getReward.
            configureReward(parameters);
            rewardedAd.show();
        }
    }

    /**
     * Inner, not static, so it can call the outer log and toMaxError; it keeps the placement only
     * for log messages.
     */
    private class InterstitialAdListener implements AdnFullscreenAdListener
    {

        private final String placementId;
        private final MaxInterstitialAdapterListener listener;


        public InterstitialAdListener(final MaxAdapterResponseParameters parameters, final MaxInterstitialAdapterListener listener)
        {
            this.placementId = parameters.getThirdPartyAdPlacementId();
            this.listener = listener;
        }

        @Override
        public void onAdClosed(AdnAd ad)
        {
            log("Interstitial ad closed: " + placementId);
            listener.onInterstitialAdHidden();
        }

        @Override
        public void onAdClicked(AdnAd ad)
        {
            log("Interstitial ad clicked: " + placementId);
            listener.onInterstitialAdClicked();
        }

        @Override
        public void onAdLoaded(AdnAd ad)
        {
            log("Interstitial ad loaded: " + placementId);
            listener.onInterstitialAdLoaded();
        }

        @Override
        public void onAdLoadFailed(AdnAd ad, AdnAdError error)
        {
            final MaxAdapterError maxError = toMaxError(error);
            log("Interstitial ad " + placementId + " failed to load with error (" + maxError + ")");
            listener.onInterstitialAdLoadFailed(maxError);
        }

        /**
         * Shown is only logged; MAX is told the ad was displayed at impression time instead.
         */
        @Override
        public void onAdShown(AdnAd ad)
        {
            log("Interstitial ad shown: " + placementId);
        }

        @Override
        public void onAdShowFailed(AdnAd ad, AdnAdError error)
        {
            final MaxAdapterError maxError = toMaxError(error);
            log("Interstitial ad " + placementId + " failed to show with error (" + maxError + ")");
            listener.onInterstitialAdDisplayFailed(maxError);
        }

        @Override
        public void onAdImpression(AdnAd ad)
        {
            log("Interstitial ad impression recorded: " + placementId);
            listener.onInterstitialAdDisplayed();
        }

        /**
         * Expiry is only logged here; the isExpired check in show turns it into AD_EXPIRED.
         */
        @Override
        public void onAdExpired(AdnAd ad)
        {
            log("Interstitial ad expired: " + placementId);
        }

        @Override
        public void onAdRewarded(AdnAd ad)
        {
            //Nothing for interstitial
        }
    }

    /**
     * Holds state across callbacks of one rewarded ad, because the reward is decided at close, not
     * when it is granted.
     */
    private class RewardedAdListener implements AdnFullscreenAdListener
    {
        private final String placementId;
        private final MaxRewardedAdapterListener listener;
        /**
         * False at construction, set only by onAdRewarded, read by onAdClosed.
         */
        private boolean hasGrantedReward;


        public RewardedAdListener(final MaxAdapterResponseParameters parameters, final MaxRewardedAdapterListener listener)
        {
            this.placementId = parameters.getThirdPartyAdPlacementId();
            this.listener = listener;
        }

        @Override
        public void onAdClosed(final AdnAd ad)
        {
            log("Rewarded ad closed: " + placementId);

            // Close always reports completed, then a reward if earned or forced, then hidden. For
            // example, if the user closes before onAdRewarded fires and shouldAlwaysRewardUser is
            // false, MAX gets only completed and hidden.
            listener.onRewardedAdVideoCompleted();

            if (hasGrantedReward || shouldAlwaysRewardUser())
            {
                final MaxReward reward = getReward();
                log("Rewarded user with reward: " + reward);
                listener.onUserRewarded(reward);
            }

            listener.onRewardedAdHidden();
        }

        @Override
        public void onAdClicked(final AdnAd ad)
        {
            log("Rewarded ad clicked: " + placementId);
            listener.onRewardedAdClicked();
        }

        @Override
        public void onAdLoaded(final AdnAd ad)
        {
            log("Rewarded ad loaded: " + placementId);
            listener.onRewardedAdLoaded();
        }

        @Override
        public void onAdLoadFailed(final AdnAd ad, final AdnAdError error)
        {
            final MaxAdapterError maxError = toMaxError(error);
            log("Rewarded ad " + placementId + " failed to load with error (" + maxError + ")");
            listener.onRewardedAdLoadFailed(maxError);
        }

        @Override
        public void onAdShown(final AdnAd ad)
        {
            log("Rewarded ad shown: " + placementId);
        }

        @Override
        public void onAdShowFailed(final AdnAd ad, final AdnAdError error)
        {
            final MaxAdapterError maxError = toMaxError(error);
            log("Rewarded ad " + placementId + " failed to show with error (" + maxError + ")");
            listener.onRewardedAdDisplayFailed(maxError);
        }

        /**
         * One impression reports both displayed and video started, in that order.
         */
        @Override
        public void onAdImpression(final AdnAd ad)
        {
            log("Rewarded ad impression recorded: " + placementId);
            listener.onRewardedAdDisplayed();
            listener.onRewardedAdVideoStarted();
        }

        @Override
        public void onAdExpired(AdnAd ad)
        {
            log("Rewarded ad expired: " + placementId);
        }

        /**
         * Only records the grant; the reward is delivered to MAX at close.
         */
        @Override
        public void onAdRewarded(AdnAd ad)
        {
            log("Rewarded ad should grant reward: " + placementId);
            hasGrantedReward = true;
        }
    }
}
