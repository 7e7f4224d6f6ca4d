/*
 * Builds the Smart Tap negotiate command APDU for the mobile device. The constructor first asks
 * ApiManager.smartTapNegotiate for negotiation data keyed by the device nonce. It then assembles
 * nested NDEF records: a session record, plus signature and collector ID records wrapped inside a
 * crypto parameters record, with the session and crypto parameters records wrapped in a negotiate
 * record. commandToByteArray frames that negotiate record as an APDU. Each step reads fields set
 * by earlier ones, so the constructor's call order must be kept.
 */
package com.obravex.checkout.scanner.reader.smarttap;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.obravex.checkout.api.ApiManager;
import com.obravex.checkout.api.Response;
import com.obravex.checkout.api.items.SmartTapNegotiateItem;
import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.io.IOException;

public class NegotiateCryptoCommand {
    private final static byte[] LONG_TERM_PRIVATE_KEY_VERSION = new byte[]{0, 0, 0, 1};
    private final static byte[] COMMAND_PREFIX = new byte[]{(byte) 0x90, 0x53, 0x00, 0x00};
    /**
     * All of these are set by the constructor, from the decoded negotiation data and the random
     * session ID, and are readable afterwards.
     */
    public NdefRecord collectorIdRecord;
    public byte[] terminalEphemeralPublicKeyCompressed;
    public byte[] terminalNonce;
    public byte[] sessionId;
    public byte[] signedData;
    byte[] collectorId;
    NdefRecord negotiateCryptoRecord;

    public NegotiateCryptoCommand(Context context, byte[] mobileDeviceNonce) throws SmartReaderException {

        getSmartTapNegotiateItem(context, mobileDeviceNonce);
        NdefRecord sessionCommand = createSessionRecord();
        NdefRecord signature = createSignatureRecord();
        createCollectorIdRecord();
        NdefRecord cryptoParams = createCryptoParamsRecord(signature);
        createNegotiateCryptoRecord(sessionCommand, cryptoParams);
    }

    /**
     * A null response item fails with NEGOTIATE_GET_INFO_ERROR; otherwise the item is cast to
     * SmartTapNegotiateItem and its hex strings are decoded, where a null string yields an empty
     * array rather than null.
     */
    private void getSmartTapNegotiateItem(Context context, byte[] mobileDeviceNonce) throws SmartReaderException {
        Response response = ApiManager.smartTapNegotiate(context, SmartReaderUtils.toHexString(mobileDeviceNonce));
        if (response.getResponseItem() == null) {
            throw new SmartReaderException("Get negotiation info error.", SmartReaderException.NEGOTIATE_GET_INFO_ERROR);
        }
        SmartTapNegotiateItem item = (SmartTapNegotiateItem) response.getResponseItem();
        collectorId = SmartReaderUtils.toHexBytes(item.collectorId);
        signedData = SmartReaderUtils.toHexBytes(item.signedData);
        terminalEphemeralPublicKeyCompressed = SmartReaderUtils.toHexBytes(item.readerEphemeralPublicKeyCompressed);
        terminalNonce = SmartReaderUtils.toHexBytes(item.readerNonce);
    }

    private NdefRecord createSessionRecord() throws SmartReaderException {
        // Each command gets eight fresh random bytes; the session payload is those bytes followed
        // by 0x01 and 0x01, ten bytes in all.
        sessionId = SmartReaderUtils.getRandomByteArray(8);
        try {
            byte[] negotiateSessionData = SmartReaderUtils.concatenateByteArrays(sessionId, new byte[]{1}, new byte[]{1});
            return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "ses".getBytes(), null, negotiateSessionData);
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate negotiate session error.", SmartReaderException.NEGOTIATE_CONCATENATE_SESSION_COMMAND_ERROR);
        }
    }

    private NdefRecord createSignatureRecord() throws SmartReaderException {
        byte[] smartTapNegotiateSignatureCommand = generateSignature();
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "sig".getBytes(), null, smartTapNegotiateSignatureCommand);
    }

    private byte[] generateSignature() throws SmartReaderException {
        try {
            // The signature payload is 0x04 followed by the signed data exactly as the API
            // returned it; no signing happens here.
            return SmartReaderUtils.concatenateByteArrays(new byte[]{4}, signedData);
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate negotiate sign data error.", SmartReaderException.NEGOTIATE_CONCATENATE_SIGN_DATA_ERROR);
        }
    }

    private void createCollectorIdRecord() throws SmartReaderException {
        try {
            // Stored in a field rather than returned, because createCryptoParamsRecord reads it;
            // if that ran first, building the nested NdefMessage with a null record would fail.
            byte[] negotiateCollectorIdData = SmartReaderUtils.concatenateByteArrays(new byte[]{4}, collectorId);
            collectorIdRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "cld".getBytes(), null, negotiateCollectorIdData);
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate negotiate collector id error.", SmartReaderException.NEGOTIATE_CONCATENATE_COLLECTOR_ID_ERROR);
        }
    }

    private NdefRecord createCryptoParamsRecord(NdefRecord signature) throws SmartReaderException {
        try {
            // Layout: reader nonce, 0x01, compressed ephemeral public key, key version 00 00 00
            // 01, then the bytes of an NDEF message holding the sig and cld records.
            byte[] negotiateCryptoParamData = SmartReaderUtils.concatenateByteArrays(
                    terminalNonce, new byte[]{1}, terminalEphemeralPublicKeyCompressed, LONG_TERM_PRIVATE_KEY_VERSION,
                    new NdefMessage(signature, collectorIdRecord).toByteArray());
            return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "cpr".getBytes(), null, negotiateCryptoParamData);
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate negotiate crypto params error.", SmartReaderException.NEGOTIATE_CONCATENATE_CRYPTO_PARAMS_ERROR);
        }
    }

    private void createNegotiateCryptoRecord(NdefRecord negotiateSessionCommand, NdefRecord negotiateCryptoParams) throws SmartReaderException {
        try {
            // The payload is 00 01 followed by an NDEF message of the ses and cpr records, so the
            // cpr record's own message sits one level further in.
            byte[] negotiateCryptoData = SmartReaderUtils.concatenateByteArrays(new byte[]{0, 1},
                    new NdefMessage(negotiateSessionCommand, negotiateCryptoParams).toByteArray());
            negotiateCryptoRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "ngr".getBytes(), null, negotiateCryptoData);
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate negotiate crypto error.", SmartReaderException.NEGOTIATE_CONCATENATE_NEGOTIATE_CRYPTO_ERROR);
        }
    }

    public byte[] commandToByteArray() throws SmartReaderException {
        try {
            NdefMessage negotiateNdefMessage = new NdefMessage(negotiateCryptoRecord);
            // Frames the command as 90 53 00 00, a one-byte length (the low eight bits of the
            // message size, e.g. 200 gives 0xc8), the NDEF message, and a trailing 0x00.
            int negotiateNdefMessageLength = negotiateNdefMessage.getByteArrayLength();
            return SmartReaderUtils.concatenateByteArrays(COMMAND_PREFIX, new byte[]{(byte) negotiateNdefMessageLength}, negotiateNdefMessage.toByteArray(), new byte[]{0});
        } catch (IOException e) {
            throw new SmartReaderException("Concatenate negotiate command error.", SmartReaderException.NEGOTIATE_CONCATENATE_NEGOTIATE_COMMAND_ERROR);
        }
    }
}
