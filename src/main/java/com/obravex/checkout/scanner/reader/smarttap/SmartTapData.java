/*
 * Holds six strings from a Smart Tap exchange together; the constructor copies its arguments into
 * public, mutable fields in parameter order without validation, and nothing else in the class acts
 * on them.
 */
package com.obravex.checkout.scanner.reader.smarttap;

public class SmartTapData {
    public String deviceEphemeralPublicKey;
    public String readerEphemeralPublicKeyCompressed;
    public String deviceNonce;
    public String readerNonce;
    public String signedData;
    public String encryptedData;

    public SmartTapData(String deviceEphemeralPublicKey, String readerEphemeralPublicKeyCompressed, String deviceNonce, String readerNonce, String signedData, String encryptedData) {
        this.deviceEphemeralPublicKey = deviceEphemeralPublicKey;
        this.readerEphemeralPublicKeyCompressed = readerEphemeralPublicKeyCompressed;
        this.deviceNonce = deviceNonce;
        this.readerNonce = readerNonce;
        this.signedData = signedData;
        this.encryptedData = encryptedData;
    }
}
