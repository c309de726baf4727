/* Stand-in for the platform's licence checking (see README). Leases are always refused. */
package com.ralnoro.util.setinit;

/** A product to be leased, named by its product number. */
public class LeasableProduct {

    private final String productNumber;

    public LeasableProduct(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductNumber() {
        return productNumber;
    }
}
