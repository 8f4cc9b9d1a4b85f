// Stand-in for the app store's in-app billing result (see IabHelper): whether a billing call
// succeeded, and a message for the log.
package lib.app.common.core.billing;

public class IabResult {

    private final boolean success;
    private final String message;

    IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
