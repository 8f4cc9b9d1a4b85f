// Stand-in for the app store's (Cafe Bazaar) login-check service interface, which no registry
// serves. There is no store here, so the user is never logged in to it.
package lib.bazaar.login;

import android.os.IBinder;
import android.os.RemoteException;

public interface LoginCheckService {

    boolean isLoggedIn() throws RemoteException;

    abstract class Stub implements LoginCheckService {

        /** Whatever the binder, answers as a store with no logged-in user. */
        public static LoginCheckService asInterface(IBinder binder) {
            // A null binder also gets this object; AIDL's generated asInterface returns null
            // instead.
            return new Stub() {
                @Override
                public boolean isLoggedIn() {
                    return false;
                }
            };
        }
    }
}
