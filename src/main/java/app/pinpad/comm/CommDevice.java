/*
 * Declares open, timed read, write, buffer-clear and close calls for a byte channel.
 */
package app.pinpad.comm;

public interface CommDevice {

    int commOpen();

    int commRead(byte[] outBuf, int timeoutMs);

    int commWrite(byte[] inBuf, int len);

    void commClearBuffer();

    void commClose();
}
