/*
 * Callback binding through which the system service reports the mobile network: the service state
 * with a description, the data connection state and the signal strength, each as a map. A local
 * subclass of Listener implements the three calls and is sent to the service as a binder;
 * incoming transactions 1 to 3 are unpacked in onTransact and handed to it.
 */
package pos.device.service.aidl.system;

import android.os.Binder;
import android.os.IInterface;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface MobileDataStateCallback extends IInterface {
    void onServiceStateChanged(int state, String description) throws RemoteException;

    void onStateChanged(Map data) throws RemoteException;

    void onStrengthChanged(Map strength) throws RemoteException;

    public abstract static class Listener extends Binder implements MobileDataStateCallback {
        private static final String DESCRIPTOR = "pos.device.service.aidl.system.MobileDataStateCallback";

        public Listener() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    onServiceStateChanged(state, data.readString());
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    onStateChanged(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onStrengthChanged(data.readHashMap(getClass().getClassLoader()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
