/* Stand-in for the platform's licence checking (see README). The stand-in verifier refuses every lease. */
package com.ralnoro.util.setinit;

import java.util.Date;

/** Answers licence questions from setinit text. */
public interface SetinitVerifierInterface {

    boolean isExpired();

    /** Days before expiration in which users are warned. */
    int getWarningPeriod();

    ProductLease[] leaseProducts(LeasableProduct[] products, int leaseSeconds) throws ProductSetinitException;

    /** Expiration date for the product, or null when none is set. */
    Date getProductExpirationDate(LeasableProduct product);
}
