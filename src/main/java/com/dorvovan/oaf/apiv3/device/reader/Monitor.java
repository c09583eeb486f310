/* One card slot watched by the card search: run polls it once, close releases it. */
package com.dorvovan.oaf.apiv3.device.reader;

interface Monitor {

    void run();

    void close();
}
