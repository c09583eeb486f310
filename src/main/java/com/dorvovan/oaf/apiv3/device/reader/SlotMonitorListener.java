/* Hears the slot monitor that found a card, with what it found. */
package com.dorvovan.oaf.apiv3.device.reader;

interface SlotMonitorListener {

    void onResult(Monitor monitor, SlotResult slotResult);
}
