/* Stand-in for the platform's licence checking (see README). Thrown for every lease request. */
package com.ralnoro.util.setinit;

/** A product could not be leased. */
public class ProductSetinitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductSetinitException(String message) {
        super(message);
    }
}
