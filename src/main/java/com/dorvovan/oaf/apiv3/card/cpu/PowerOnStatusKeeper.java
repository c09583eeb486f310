/*
 * Whether each card slot's card is powered on, and whether it was activated with it (the
 * contactless reader's automatic activation, or the external reader's activate), as the card
 * search leaves them.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.EnumMap;
import java.util.Map;

public class PowerOnStatusKeeper {

    private static final PowerOnStatusKeeper INSTANCE = new PowerOnStatusKeeper();

    private final Map<CardSlotTypeEnum, Boolean> powerOn = new EnumMap<>(CardSlotTypeEnum.class);
    private final Map<CardSlotTypeEnum, Boolean> activated = new EnumMap<>(CardSlotTypeEnum.class);

    public static PowerOnStatusKeeper getInstance() {
        return INSTANCE;
    }

    public synchronized void setStatus(CardSlotTypeEnum slot, boolean isPowerOn) {
        setStatus(slot, isPowerOn, false);
    }

    public synchronized void setStatus(CardSlotTypeEnum slot, boolean isPowerOn, boolean isActivated) {
        powerOn.put(slot, isPowerOn);
        activated.put(slot, isActivated);
    }
}
