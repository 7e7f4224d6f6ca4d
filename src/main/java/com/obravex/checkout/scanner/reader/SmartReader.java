/*
 * Reads a wallet pass over NFC in reader mode. enableReader registers this object, and each
 * discovered tag reaches onTagDiscovered, which opens an ISO-DEP connection and runs perform.
 * perform selects the OSE application and, depending on hex markers in its payload, runs the VAS
 * flow or the Smart Tap flow. Each flow is a fixed series of APDU exchanges that store their
 * responses in fields for the next step. Failures travel inside as SmartReaderException status
 * codes and reach the ReaderCallback as onError. A pause after each read and the inSession flag
 * keep repeated taps from starting another read.
 */
package com.obravex.checkout.scanner.reader;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.obravex.checkout.scanner.reader.smarttap.NegotiateCryptoCommand;
import com.obravex.checkout.scanner.reader.smarttap.NegotiateCryptoResponse;
import com.obravex.checkout.scanner.reader.smarttap.SelectSmartTapResponse;
import com.obravex.checkout.scanner.reader.smarttap.SmartTapData;
import com.obravex.checkout.scanner.reader.smarttap.SmartTapGetDataCommand;
import com.obravex.checkout.scanner.reader.smarttap.SmartTapGetDataResponse;
import com.obravex.checkout.scanner.reader.smarttap.SmartTapOSEResponse;
import com.obravex.checkout.scanner.reader.vas.VasData;
import com.obravex.checkout.scanner.reader.vas.VasGetDataCommand;
import com.obravex.checkout.scanner.reader.vas.VasGetDataResponse;
import com.obravex.checkout.scanner.reader.vas.VasOSEResponse;
import com.obravex.checkout.utils.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SmartReader implements NfcAdapter.ReaderCallback {

    /**
     * Both markers are searched for in the hex form of the OSE payload to choose a flow. If a
     * payload holds both, VAS is tried first.
     */
    private static final String APPLE_PAY = "4170706c65506179";
    private static final String ANDROID_PAY = "416e64726f6964506179";

    private static final byte[] SELECT_OSE_COMMAND = new byte[]{
            (byte) 0x00, (byte) 0xa4, (byte) 0x04, (byte) 0x00, (byte) 0x0a, (byte) 0x4f, (byte) 0x53, (byte) 0x45, (byte) 0x2e,
            (byte) 0x56, (byte) 0x41, (byte) 0x53, (byte) 0x2e, (byte) 0x30, (byte) 0x31, (byte) 0x00
    };

    private static final byte[] SELECT_SMART_TAP = new byte[]{0x00, (byte) 0xa4, 0x04, 0x00, 0x09,
            (byte) 0xa0, 0x00, 0x00, 0x04, 0x76, (byte) 0xd0, 0x00, 0x01, 0x11, 0x00
    };

    /**
     * The same nine bytes that follow the length byte in SELECT_SMART_TAP. The OSE response must
     * list them before the Smart Tap flow continues.
     */
    private static final byte[] SMART_TAP_AID = new byte[]{(byte) 0xa0, 0x00, 0x00, 0x04, 0x76, (byte) 0xd0, 0x00, 0x01, 0x11};

    /**
     * Passed with onSuccess so the callback can tell a VasData result from a SmartTapData result.
     */
    public static final int DATA_TYPE_VAS = 1;
    public static final int DATA_TYPE_SMART_TAP = 2;

    /**
     * Minimum time in milliseconds between the end of one read and the start of the next, enforced
     * by checkTimeInterval.
     */
    private static final long SENSING_TIME_INTERVAL = 2000;

    /**
     * Set when a read finishes, whether it succeeded or failed. Its starting value of 0 lets the
     * first tag pass the interval check.
     */
    private long currentSensingTime = 0;
    /**
     * Status of the last failed read, reset to 0 after a success. It lets an incorrect pass type
     * identifier error take priority over a following pass-not-activated error.
     */
    private int currentError = 0;
    /**
     * True while a read runs, so a tag delivered during that read is dropped.
     */
    private boolean inSession = false;
    private final Activity activity;
    private final NfcAdapter nfcAdapter;

    private ReaderCallback callback;
    private String passTypeIdentifier;

    /**
     * Filled step by step during a Smart Tap read. Each step reads what the previous one stored,
     * so performSmartTapFlow must keep its call order.
     */
    private SelectSmartTapResponse selectSmartTapResponse;
    private NegotiateCryptoCommand negotiateCryptoCommand;
    private NegotiateCryptoResponse negotiateCryptoResponse;
    private SmartTapGetDataResponse smartTapGetDataResponse;
    private VasGetDataResponse vasGetDataResponse;

    public interface ReaderCallback {
        void onProcessing();

        void onSuccess(Object data, int type);

        void onError(int error);
    }

    public SmartReader(Activity activity) {
        this.activity = activity;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    /**
     * Without an NFC adapter nothing is stored or enabled. passTypeIdentifier is later sent in the
     * VAS get data command, and reader mode polls only NFC-A tags.
     */
    public void enableReader(ReaderCallback callback, String passTypeIdentifier) {
        if (nfcAdapter != null) {
            this.callback = callback;
            this.passTypeIdentifier = passTypeIdentifier;
            nfcAdapter.enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_A, null);
        }
    }

    public void disableReader() {
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    public boolean isNfcSupport() {
        return nfcAdapter != null;
    }

    /**
     * Call only after isNfcSupport returned true, since this reads nfcAdapter directly.
     */
    public boolean isNfcEnable() {
        return nfcAdapter.isEnabled();
    }

    /**
     * Returns normally only after a flow has called onSuccess. Every other outcome throws a
     * SmartReaderException, and an IOException from the OSE select becomes SELECT_OSE_ERROR.
     */
    private void perform(IsoDep tag) throws SmartReaderException {
        try {
            byte[] response = tag.transceive(SELECT_OSE_COMMAND);
            String status = SmartReaderUtils.getStatus(response);

            // Any status beginning with "9" counts as success. Anything else ends the read with
            // SELECT_OSE_INVALID_RESPONSE_STATUS.
            if (!status.startsWith("9")) {
                throw new SmartReaderException("Select ose invalid status: " + status, SmartReaderException.SELECT_OSE_INVALID_RESPONSE_STATUS);
            }

            // The status bytes are stripped here, so the markers are searched for in the payload
            // alone.
            byte[] payload = SmartReaderUtils.extractPayload(response);
            boolean tryVas = false;
            boolean trySmartTap = false;
            int errorStatus = 0;
            String errorMessage = null;
            if (SmartReaderUtils.toHexString(payload).contains(APPLE_PAY)) {
                try {
                    tryVas = true;
                    performVasFlow(tag, payload);
                    return;
                } catch (SmartReaderException e) {
                    errorMessage = e.getMessage();
                    errorStatus = e.getStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    errorStatus = SmartReaderException.UNKNOWN_VAS_ERROR;
                }
            }
            // Checked even after a failed VAS attempt, so a payload with both markers gets a Smart
            // Tap attempt too.
            if (SmartReaderUtils.toHexString(payload).contains(ANDROID_PAY)) {
                try {
                    trySmartTap = true;
                    performSmartTapFlow(tag, payload);
                    return;
                } catch (SmartReaderException e) {
                    errorMessage = e.getMessage();
                    errorStatus = e.getStatus();
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    errorStatus = SmartReaderException.UNKNOWN_SMART_TAP_ERROR;
                }
            }
            // Both flows were tried and failed gives UNKNOWN_ERROR. Neither marker found gives
            // VAS_OR_SMART_TAP_NOT_FOUND. Otherwise the error from the one flow that was tried is
            // rethrown.
            if (tryVas && trySmartTap) {
                throw new SmartReaderException("Unknown error.", SmartReaderException.UNKNOWN_ERROR);
            } else if (!tryVas && !trySmartTap) {
                throw new SmartReaderException("Can't find VAS or SmartTap.", SmartReaderException.VAS_OR_SMART_TAP_NOT_FOUND);
            } else {
                throw new SmartReaderException(errorMessage, errorStatus);
            }
        } catch (IOException e) {
            throw new SmartReaderException("Select ose error.", SmartReaderException.SELECT_OSE_ERROR);
        }
    }

    /**
     * Success requires the exact wallet label and a get data response. The encrypted payload goes
     * to the callback as hex.
     */
    private void performVasFlow(IsoDep tag, byte[] payload) throws SmartReaderException {
        VasOSEResponse vasOSEResponse = new VasOSEResponse(payload);
        // The wallet label must match exactly, otherwise the result is NOT_VAS.
        if (!vasOSEResponse.walletApplicationLabel.equals("ApplePay")) {
            throw new SmartReaderException("Vas not found.", SmartReaderException.NOT_VAS);
        }
        performVasGetData(tag);
        callback.onSuccess(new VasData(SmartReaderUtils.toHexString(vasGetDataResponse.encryptedPayload)), DATA_TYPE_VAS);
    }

    private void performVasGetData(IsoDep tag) throws SmartReaderException {
        try {
            // Built from the identifier given to enableReader.
            VasGetDataCommand command = new VasGetDataCommand(passTypeIdentifier);
            byte[] response = tag.transceive(command.commandToByteArray());
            vasGetDataResponse = new VasGetDataResponse(response);
        } catch (IOException e) {
            throw new SmartReaderException("VAS get data error.", SmartReaderException.VAS_GET_DATA_ERROR);
        }
    }

    /**
     * After the AID check it runs select, negotiate and get data in that order. It then passes the
     * keys, nonces, signed data and encrypted payload, all as hex strings, to the callback.
     */
    private void performSmartTapFlow(IsoDep tag, byte[] payload) throws SmartReaderException {
        SmartTapOSEResponse smartTapOSEResponse = new SmartTapOSEResponse(payload);
        boolean foundSmartTapAID = false;
        // The OSE response must list SMART_TAP_AID, compared byte for byte, otherwise the result
        // is NOT_SMART_TAP.
        Iterator<byte[]> iterator = smartTapOSEResponse.aids.iterator();
        while (iterator.hasNext()) {
            if (Arrays.equals(iterator.next(), SMART_TAP_AID)) {
                foundSmartTapAID = true;
                break;
            }
        }
        if (!foundSmartTapAID) {
            throw new SmartReaderException("Smart tap aid not found.", SmartReaderException.NOT_SMART_TAP);
        }
        performSelectSmartTap(tag);
        performNegotiateCrypto(tag);
        performSmartTapGetData(tag);

        SmartTapData data = new SmartTapData(
                SmartReaderUtils.toHexString(negotiateCryptoResponse.mobileDeviceEphemeralPublicKey),
                SmartReaderUtils.toHexString(negotiateCryptoCommand.terminalEphemeralPublicKeyCompressed),
                SmartReaderUtils.toHexString(selectSmartTapResponse.mobileDeviceNonce),
                SmartReaderUtils.toHexString(negotiateCryptoCommand.terminalNonce),
                SmartReaderUtils.toHexString(negotiateCryptoCommand.signedData),
                SmartReaderUtils.toHexString(smartTapGetDataResponse.encryptedPayload));
        callback.onSuccess(data, DATA_TYPE_SMART_TAP);
    }

    private void performSelectSmartTap(IsoDep tag) throws SmartReaderException {
        try {
            byte[] response = tag.transceive(SELECT_SMART_TAP);
            selectSmartTapResponse = new SelectSmartTapResponse(response);
        } catch (IOException e) {
            throw new SmartReaderException("Select smart tap error.", SmartReaderException.SELECT_SMART_TAP_ERROR);
        }
    }

    private void performNegotiateCrypto(IsoDep tag) throws SmartReaderException {
        try {
            // The terminal's command is built from the device nonce returned by the select step,
            // which is why performSelectSmartTap must run first.
            negotiateCryptoCommand = new NegotiateCryptoCommand(activity, selectSmartTapResponse.mobileDeviceNonce);
            byte[] response = tag.transceive(negotiateCryptoCommand.commandToByteArray());
            negotiateCryptoResponse = new NegotiateCryptoResponse(response);
        } catch (IOException e) {
            throw new SmartReaderException("Negotiate error.", SmartReaderException.NEGOTIATE_ERROR);
        }
    }

    private void performSmartTapGetData(IsoDep tag) throws SmartReaderException {
        try {
            SmartTapGetDataCommand command = new SmartTapGetDataCommand(
                    negotiateCryptoCommand.sessionId,
                    negotiateCryptoCommand.collectorIdRecord,
                    negotiateCryptoResponse.sequenceNumber + 1);

            byte[] response = tag.transceive(command.commandToByteArray());
            smartTapGetDataResponse = new SmartTapGetDataResponse(response);
        } catch (IOException e) {
            throw new SmartReaderException("SmartTap get data error.", SmartReaderException.SMART_TAP_GET_DATA_ERROR);
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Tags that arrive within SENSING_TIME_INTERVAL of the last finished read are dropped
        // before onProcessing is called.
        if (!checkTimeInterval()) {
            return;
        }
        // ignore tags discovered while a read is still running
        if (!inSession) {
            callback.onProcessing();
            inSession = true;

            IsoDep isoDep = null;
            try {
                // IsoDep.get returns null for tags without ISO-DEP, which is reported as UNSUPPORTED_TYPE.
                isoDep = IsoDep.get(tag);
                if (isoDep == null) {
                    throw new SmartReaderException("Unsupported pass type.", SmartReaderException.UNSUPPORTED_TYPE);
                }
                isoDep.connect();
                perform(isoDep);
                // Closed on success, so the finally block finds it already disconnected.
                isoDep.close();
                currentError = 0;
                // Every branch sets this time, so the pause also follows a failed read.
                currentSensingTime = System.currentTimeMillis();
            } catch (IOException e) {
                LogUtil.d("read error : " + e.getMessage());
                LogUtil.d("read error status : " + SmartReaderException.ISO_DEP_CONNECT_ERROR);
                currentError = SmartReaderException.ISO_DEP_CONNECT_ERROR;
                callback.onError(SmartReaderException.ISO_DEP_CONNECT_ERROR);
                currentSensingTime = System.currentTimeMillis();
            } catch (SmartReaderException e) {
                LogUtil.d("read error : " + e.getMessage());
                LogUtil.d("read error status : " + e.getStatus());
                // If the previous read failed with an incorrect pass type identifier and this one
                // fails with pass not activated, the first error is reported again and kept, so
                // that second error never reaches the callback.
                if (currentError == SmartReaderException.VAS_GET_DATA_INCORRECT_PASS_TYPE_IDENTIFIER
                        && e.getStatus() == SmartReaderException.VAS_GET_DATA_PASS_NOT_ACTIVATED) {
                    callback.onError(SmartReaderException.VAS_GET_DATA_INCORRECT_PASS_TYPE_IDENTIFIER);
                } else {
                    currentError = e.getStatus();
                    callback.onError(e.getStatus());
                }
                currentSensingTime = System.currentTimeMillis();
            } catch (Exception e) {
                LogUtil.d("read error : " + e.getMessage());
                LogUtil.d("read error status : " + SmartReaderException.UNKNOWN_ERROR);
                currentError = SmartReaderException.UNKNOWN_ERROR;
                callback.onError(SmartReaderException.UNKNOWN_ERROR);
                currentSensingTime = System.currentTimeMillis();
            } finally {
                // A read that failed part way still releases the connection.
                try {
                    // A read that failed part way still releases the connection here.
                    if (isoDep != null && isoDep.isConnected()) {
                        isoDep.close();
                    }
                } catch (IOException e) {
                    LogUtil.d("close error : " + e.getMessage());
                }
            }
            // Cleared only after the connection is handled, so a new read cannot start while the
            // tag is still open.
            inSession = false;
        }
    }

    /**
     * The comparison is strict, so a tag exactly 2000 ms after the last read is still dropped. For
     * example, with the last read at 10000, a tag at 12000 is dropped and one at 12001 is read.
     */
    public boolean checkTimeInterval() {
        return System.currentTimeMillis() - currentSensingTime > SENSING_TIME_INTERVAL;
    }
}
