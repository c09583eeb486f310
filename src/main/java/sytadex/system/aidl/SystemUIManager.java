/*
 * Client binding for the system service's system-UI manager, which disables or enables the control
 * bar and the home, power and task buttons; each call answers whether it was applied.
 */
package sytadex.system.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SystemUIManager extends IInterface {
    boolean setControlBarDisabled(boolean disabled) throws RemoteException;

    boolean setHomeButtonDisabled(boolean disabled) throws RemoteException;

    boolean setPowerButtonDisabled(boolean disabled) throws RemoteException;

    boolean setTaskButtonDisabled(boolean disabled) throws RemoteException;

    public abstract static class Stub extends Binder implements SystemUIManager {
        private static final String DESCRIPTOR = "com.xgd.sytadex.manager.system.ISystemUIManager";

        public static SystemUIManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof SystemUIManager)
                return (SystemUIManager) iin;
            return new SystemUIManager.Stub.Proxy(obj);
        }

        private static class Proxy implements SystemUIManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public boolean setControlBarDisabled(boolean disabled) throws RemoteException {
                return SystemManager.Stub.call(remote, DESCRIPTOR, 1, disabled) != 0;
            }

            public boolean setHomeButtonDisabled(boolean disabled) throws RemoteException {
                return SystemManager.Stub.call(remote, DESCRIPTOR, 2, disabled) != 0;
            }

            public boolean setPowerButtonDisabled(boolean disabled) throws RemoteException {
                return SystemManager.Stub.call(remote, DESCRIPTOR, 3, disabled) != 0;
            }

            public boolean setTaskButtonDisabled(boolean disabled) throws RemoteException {
                return SystemManager.Stub.call(remote, DESCRIPTOR, 4, disabled) != 0;
            }
        }
    }
}
