// Stand-in for the Najva push-notification SDK's configuration object. The real SDK is not
// served by any registry; this build sends no push registrations, so it holds no settings.
package com.najva.sdk;

public class NajvaConfiguration {

    public NajvaConfiguration() {
    }
}
