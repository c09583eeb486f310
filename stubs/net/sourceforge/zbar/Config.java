/*
 * Stand-in for the ZBar library's configuration keys (the values are ZBar's own).
 */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
