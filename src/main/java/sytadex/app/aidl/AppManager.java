/*
 * Client binding for a remote manager that installs a package from a file path and deletes a
 * package by name, each request carrying an observer binder for the outcome. asInterface yields a
 * local object or a Proxy; neither call returns a value, so in this code the observer callbacks
 * are the only channel for a result.
 */
package sytadex.app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppManager extends IInterface {
    void installApp(String path, AppInstallObserver observer, String origin) throws RemoteException;

    void deleteApp(String packageName, AppDeleteObserver observer) throws RemoteException;

    public abstract static class Stub extends Binder implements AppManager {
        public static AppManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // Only a same-process object attached under this descriptor is used directly; anything
            // else becomes a new Proxy.
            IInterface iin = obj.queryLocalInterface("com.xgd.sytadex.manager.app.IAppManager");
            if (iin != null && iin instanceof AppManager)
                return (AppManager) iin;
            return new AppManager.Stub.Proxy(obj);
        }

        private static class Proxy implements AppManager {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void installApp(String path, AppInstallObserver observer, String origin) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xgd.sytadex.manager.app.IAppManager");
                    // The service must read path, observer and origin in this same order.
                    _data.writeString(path);
                    // The observer goes as a binder the service can call back on; a null observer
                    // sends a null binder, leaving no callback.
                    _data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
                    _data.writeString(origin);
                    // Flag 0 makes the call block until the service's handler returns;
                    // readException then rethrows any exception it reported.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void deleteApp(String packageName, AppDeleteObserver observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xgd.sytadex.manager.app.IAppManager");
                    _data.writeString(packageName);
                    _data.writeStrongBinder((observer != null) ? observer.asBinder() : null);
                    // Code 2 selects deletion; the package name precedes the observer binder.
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
