package com.obravex.checkout.scanner.reader.vas;

/**
 * Encrypted VAS data.
 */

public class VasData {
    public String encryptedData;

    /**
     * @param encryptedData encrypted data
     */
    public VasData(String encryptedData) {
        this.encryptedData = encryptedData;
    }
}
