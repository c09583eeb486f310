/*
 * Client binding for the system service's network manager, which switches mobile data and data
 * roaming on or off.
 */
package sytadex.system.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface NetworkManager extends IInterface {
    void setMobileDataEnabled(boolean enabled) throws RemoteException;

    void setDataRoamingEnabled(boolean enabled) throws RemoteException;

    public abstract static class Stub extends Binder implements NetworkManager {
        private static final String DESCRIPTOR = "com.xgd.sytadex.manager.network.INetworkManager";

        public static NetworkManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof NetworkManager)
                return (NetworkManager) iin;
            return new NetworkManager.Stub.Proxy(obj);
        }

        private static class Proxy implements NetworkManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void setMobileDataEnabled(boolean enabled) throws RemoteException {
                SystemManager.Stub.call(remote, DESCRIPTOR, 1, enabled);
            }

            public void setDataRoamingEnabled(boolean enabled) throws RemoteException {
                SystemManager.Stub.call(remote, DESCRIPTOR, 2, enabled);
            }
        }
    }
}
