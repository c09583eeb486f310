/*
 * Describes one product by name, slot number and column byte; only the sold flag changes after
 * construction.
 */
package com.dorvovan.mdbservice.model;

public class ProductItem {
    private String productName;
    private int slotNumber;
    private boolean sold;
    private byte columnCode;

    /**
     * Parameter order is name, slot, column; sold always starts false for a new item.
     */
    public ProductItem(String name, int slotNumber, byte columnCode) {
        this.slotNumber = slotNumber;
        this.productName = name;
        this.columnCode = columnCode;
        this.sold = false;
    }

    public String getProductName() {
        return productName;
    }

    public void setSold(boolean sold) {
        this.sold = sold;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public byte getColumnCode() {
        return columnCode;
    }

    public boolean getSold() {
        return sold;
    }
}
