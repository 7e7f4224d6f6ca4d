/*
 * Four string values: collector id, reader nonce, compressed ephemeral public key and signed data.
 */
package com.obravex.checkout.api.items;

public class SmartTapNegotiateItem {

    public String collectorId;
    public String readerNonce;
    public String readerEphemeralPublicKeyCompressed;
    public String signedData;
}
