/* Stand-in for the platform's licence checking (see README). Leases are always refused, so no lease ever exists. */
package com.ralnoro.util.setinit;

/** A granted product lease. */
public interface ProductLease {

    /** Days until the lease expires. */
    long getLeaseExpirationDuration();
}
