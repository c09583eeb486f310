/* Card slot helpers: the device slot number of a reader slot, the card kind a type A SAK tells. */
package com.dorvovan.oaf.apiv3.device.reader;

class CardUtils {

    /** The device's slot number of a contact slot (ICC1: 0), -1 for the others. */
    static int getFactSlotNo(CardSlotTypeEnum slotType) {
        return slotType == CardSlotTypeEnum.ICC1 ? 0 : -1;
    }

    /**
     * The card kind a type A card's SAK tells (ISO 14443-3): bit 0x20 an ISO 14443-4 card, else
     * 0x00 the Ultralight family, 0x08 MIFARE Classic 1K, 0x18 4K; null for any other.
     */
    static RfCardTypeEnum getRfCardType(byte sak) {
        if ((sak & 0x20) != 0) {
            return RfCardTypeEnum.TYPE_A_CPU;
        }
        switch (sak) {
            case 0x00:
                return RfCardTypeEnum.MIFARE_ULTRALIGHT;
            case 0x08:
                return RfCardTypeEnum.MIFARE_CLASSIC_1K;
            case 0x18:
                return RfCardTypeEnum.MIFARE_CLASSIC_4K;
            default:
                return null;
        }
    }
}
