/* The result of an asynchronous PIN pad exchange: a result code and the reply data. */
package app.pinpad.comm;

import app.comm.CommCallback;

public interface OnCommResultListener extends CommCallback {
}
