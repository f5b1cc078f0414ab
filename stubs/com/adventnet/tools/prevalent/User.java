/*
 * Replacement for the licence-file reader: one user of a licence file.
 */
package com.adventnet.tools.prevalent;

public class User {

    private final String licenseType;
    private final String expiryDate;

    User(String licenseType, String expiryDate) {
        this.licenseType = licenseType;
        this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
