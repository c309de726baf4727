/* Stand-in for the platform's licence checking (see README). It REFUSES EVERY LEASE, always: leaseProducts
 * throws ProductSetinitException whatever the setinit text holds; no key, setting or flag changes that.
 * Setinit text is lines KEY=VALUE; only EXPIRE=yyyy-MM-dd and WARN=<days> are read. */
package com.ralnoro.util.setinit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Collectors;

/** Creates verifiers from setinit text. */
public final class Setinit {

    private Setinit() {
    }

    /** Reads the setinit text at the URL (UTF-8). */
    public static SetinitVerifierInterface getSetinitValidator(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return getSetinitValidator(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Parses the setinit text; lines without '=' are ignored, malformed values throw IllegalArgumentException. */
    public static SetinitVerifierInterface getSetinitValidator(String setinitText) {
        LocalDate expire = null;
        int warn = 0;
        for (String line : setinitText.split("\\R")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim().toUpperCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            if (key.equals("EXPIRE")) {
                expire = LocalDate.parse(value);
            } else if (key.equals("WARN")) {
                warn = Integer.parseInt(value);
            }
        }
        return new Verifier(expire, warn);
    }

    private static final class Verifier implements SetinitVerifierInterface {
        private final LocalDate expire;
        private final int warn;

        Verifier(LocalDate expire, int warn) {
            this.expire = expire;
            this.warn = warn;
        }

        @Override
        public boolean isExpired() {
            return expire != null && LocalDate.now().isAfter(expire);
        }

        @Override
        public int getWarningPeriod() {
            return warn;
        }

        @Override
        public ProductLease[] leaseProducts(LeasableProduct[] products, int leaseSeconds) throws ProductSetinitException {
            String numbers = Arrays.stream(products).map(LeasableProduct::getProductNumber).collect(Collectors.joining(", "));
            throw new ProductSetinitException("Products " + numbers + " are not licensed: this installation grants no product leases.");
        }

        @Override
        public Date getProductExpirationDate(LeasableProduct product) {
            return expire == null ? null : Date.from(expire.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
    }
}
