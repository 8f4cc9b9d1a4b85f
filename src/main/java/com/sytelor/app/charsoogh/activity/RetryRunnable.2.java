package com.sytelor.app.charsoogh.activity;

/**
 * Retry action that reloads MyAdsActivity's ads for the city captured when the request failed.
 */
class RetryRunnable implements Runnable {
    private final MyAdsActivity activity;
    private final String city;

    RetryRunnable(MyAdsActivity activity, String city) {
        this.activity = activity;
        this.city = city;
    }

    @Override
    public void run() {
        activity.loadAds(city);
    }
}
