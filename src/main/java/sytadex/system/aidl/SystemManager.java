/*
 * Client binding for the system service's system manager: airplane mode, USB CDC, reboot, system
 * and boot-file updates, shell commands, the clock, the mobile data slot and a network state
 * callback. asInterface yields the local object attached under the descriptor or a Proxy that
 * sends each call as one transaction, arguments in declaration order.
 */
package sytadex.system.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import pos.device.service.aidl.system.MobileDataStateCallback;

public interface SystemManager extends IInterface {
    void setAirplaneMode(boolean enabled) throws RemoteException;

    void setUsbCdcEnabled(boolean enabled) throws RemoteException;

    void reboot() throws RemoteException;

    int updateSystem(String path, int type) throws RemoteException;

    boolean executeCommand(String cmd) throws RemoteException;

    boolean setSystemTime(String dateTime) throws RemoteException;

    int switchMobileDataSlot(int slot) throws RemoteException;

    int updateBootFile(String path) throws RemoteException;

    void registerNetworkStateCallback(MobileDataStateCallback callback) throws RemoteException;

    void unregisterNetworkStateCallback() throws RemoteException;

    public abstract static class Stub extends Binder implements SystemManager {
        private static final String DESCRIPTOR = "com.xgd.sytadex.manager.system.ISystemManager";

        public static SystemManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof SystemManager)
                return (SystemManager) iin;
            return new SystemManager.Stub.Proxy(obj);
        }

        /**
         * Sends one call: the interface token, then each argument (a string, a binder, a boolean as
         * an int, or an int); returns the int the service replies, or 0 when the reply holds none.
         * A boolean result is replied as 1 or 0.
         */
        static int call(IBinder remote, String descriptor, int code, Object... args) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(descriptor);
                for (Object arg : args) {
                    if (arg instanceof IInterface) {
                        _data.writeStrongBinder(((IInterface) arg).asBinder());
                    } else if (arg instanceof Boolean) {
                        _data.writeInt((Boolean) arg ? 1 : 0);
                    } else if (arg instanceof Integer) {
                        _data.writeInt((Integer) arg);
                    } else {
                        _data.writeString((String) arg);
                    }
                }
                remote.transact(code, _data, _reply, 0);
                _reply.readException();
                return _reply.dataAvail() > 0 ? _reply.readInt() : 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        private static class Proxy implements SystemManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void setAirplaneMode(boolean enabled) throws RemoteException {
                call(remote, DESCRIPTOR, 1, enabled);
            }

            public void setUsbCdcEnabled(boolean enabled) throws RemoteException {
                call(remote, DESCRIPTOR, 2, enabled);
            }

            public void reboot() throws RemoteException {
                call(remote, DESCRIPTOR, 3);
            }

            public int updateSystem(String path, int type) throws RemoteException {
                return call(remote, DESCRIPTOR, 4, path, type);
            }

            public boolean executeCommand(String cmd) throws RemoteException {
                return call(remote, DESCRIPTOR, 5, cmd) != 0;
            }

            public boolean setSystemTime(String dateTime) throws RemoteException {
                return call(remote, DESCRIPTOR, 6, dateTime) != 0;
            }

            public int switchMobileDataSlot(int slot) throws RemoteException {
                return call(remote, DESCRIPTOR, 7, slot);
            }

            public int updateBootFile(String path) throws RemoteException {
                return call(remote, DESCRIPTOR, 8, path);
            }

            public void registerNetworkStateCallback(MobileDataStateCallback callback) throws RemoteException {
                call(remote, DESCRIPTOR, 9, callback);
            }

            public void unregisterNetworkStateCallback() throws RemoteException {
                call(remote, DESCRIPTOR, 10);
            }
        }
    }
}
