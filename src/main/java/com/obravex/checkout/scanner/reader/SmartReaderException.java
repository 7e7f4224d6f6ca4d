/*
 * Defines the checked exception that the smart reader code throws. It carries a numeric status
 * next to the message, so callers can tell failures apart without parsing text. The constants
 * group statuses by stage: general failures in 1–8, OSE selection in 16–17 with Smart Tap detail
 * in 32–40 and VAS detail in 96–98, Smart Tap selection in 48–50, negotiation in 64–76, Smart Tap
 * data retrieval in 80–89 and VAS data retrieval in 112–118.
 */
package com.obravex.checkout.scanner.reader;

public class SmartReaderException extends Exception {
    /**
     * Set once in the constructor and never changed; it holds whatever int the thrower passed, and
     * that value is not checked against the constants.
     */
    private final int status;
    /**
     * The constants are not in numeric order (48–50 follow 96–98, and 65 comes after 76), but each
     * value in the class is distinct, so a status maps to exactly one name.
     */
    public static final int UNKNOWN_ERROR = 1;
    public static final int UNKNOWN_VAS_ERROR = 2;
    public static final int UNKNOWN_SMART_TAP_ERROR = 3;
    public static final int ISO_DEP_CONNECT_ERROR = 4;
    public static final int NOT_SMART_TAP = 5;
    public static final int VAS_OR_SMART_TAP_NOT_FOUND = 6;
    public static final int NOT_VAS = 7;
    public static final int UNSUPPORTED_TYPE = 8;
    public static final int SELECT_OSE_ERROR = 16;
    public static final int SELECT_OSE_INVALID_RESPONSE_STATUS = 17;
    public static final int SELECT_OSE_SMART_TAP_NO_FCI_TEMPLATE = 32;
    public static final int SELECT_OSE_SMART_TAP_NO_APPLICATION_LABEL = 33;
    public static final int SELECT_OSE_SMART_TAP_NO_APPLICATION_VERSION = 34;
    public static final int SELECT_OSE_SMART_TAP_NO_TRANSACTION_DETAILS = 35;
    public static final int SELECT_OSE_SMART_TAP_BAD_TRANSACTION_MODE = 36;
    public static final int SELECT_OSE_SMART_TAP_NO_FCI_PROPRIETARY_TEMPLATE = 37;
    public static final int SELECT_OSE_SMART_TAP_NO_FCI_PPSE_DATA = 38;
    public static final int SELECT_OSE_SMART_TAP_NO_DIRECTORY_ENTRIES = 39;
    public static final int SELECT_OSE_SMART_TAP_NO_ADF_NAME = 40;
    public static final int SELECT_OSE_VAS_NO_FCI_TEMPLATE = 96;
    public static final int SELECT_OSE_VAS_NO_APPLICATION_LABEL = 97;
    public static final int SELECT_OSE_VAS_NO_VERSION = 98;
    public static final int SELECT_SMART_TAP_ERROR = 48;
    public static final int SELECT_SMART_TAP_INVALID_RESPONSE_STATUS = 49;
    public static final int SELECT_SMART_TAP_NDEF_MESSAGE_FORMAT_ERROR = 50;
    public static final int SMART_TAP_GET_DATA_CONCATENATE_SESSION_COMMAND_ERROR = 80;
    public static final int SMART_TAP_GET_DATA_CONCATENATE_SERVICE_REQUEST_ERROR = 81;
    public static final int SMART_TAP_GET_DATA_CONCATENATE_COMMAND_ERROR = 82;
    public static final int SMART_TAP_GET_DATA_ERROR = 83;
    public static final int SMART_TAP_GET_DATA_INVALID_RESPONSE_STATUS = 84;
    public static final int SMART_TAP_GET_DATA_RESPONSE_NDEF_MESSAGE_FORMAT_ERROR = 85;
    public static final int SMART_TAP_GET_DATA_NO_SERVICE_REQUEST = 86;
    public static final int SMART_TAP_GET_DATA_SERVICE_REQUEST_NDEF_MESSAGE_FORMAT_ERROR = 87;
    public static final int SMART_TAP_GET_DATA_NO_RECORD_BUNDLE = 88;
    public static final int SMART_TAP_GET_DATA_NOT_EXPECTING_PAYLOAD = 89;
    /**
     * NegotiateCryptoCommand throws 64 and 66–70 when assembling its records and command bytes,
     * and 65 when the negotiation data request yields no item.
     */
    public static final int NEGOTIATE_CONCATENATE_SESSION_COMMAND_ERROR = 64;
    public static final int NEGOTIATE_CONCATENATE_COLLECTOR_ID_ERROR = 67;
    public static final int NEGOTIATE_CONCATENATE_SIGN_DATA_ERROR = 66;
    public static final int NEGOTIATE_CONCATENATE_CRYPTO_PARAMS_ERROR = 68;
    public static final int NEGOTIATE_CONCATENATE_NEGOTIATE_CRYPTO_ERROR = 69;
    public static final int NEGOTIATE_CONCATENATE_NEGOTIATE_COMMAND_ERROR = 70;
    public static final int NEGOTIATE_ERROR = 71;
    public static final int NEGOTIATE_INVALID_RESPONSE_STATUS = 72;
    public static final int NEGOTIATE_UNABLE_TO_AUTHENTICATE = 73;
    public static final int NEGOTIATE_NDEF_MESSAGE_FORMAT_ERROR = 74;
    public static final int NEGOTIATE_NDEF_NO_RECORD_BUNDLE = 75;
    public static final int NEGOTIATE_INNER_NDEF_MESSAGE_FORMAT_ERROR = 76;
    public static final int NEGOTIATE_GET_INFO_ERROR = 65;
    public static final int VAS_GET_DATA_ERROR = 112;
    public static final int VAS_GET_DATA_HASH_ERROR = 113;
    public static final int VAS_GET_DATA_INVALID_RESPONSE_STATUS = 114;
    public static final int VAS_GET_DATA_NO_EMV_PROPRIETARY_TEMPLATE = 115;
    public static final int VAS_GET_DATA_NO_ENCRYPTED_PAYLOAD = 116;
    public static final int VAS_GET_DATA_INCORRECT_PASS_TYPE_IDENTIFIER = 117;
    public static final int VAS_GET_DATA_PASS_NOT_ACTIVATED = 118;

    /**
     * Any int is accepted as status; the message goes to Exception as usual and is what getMessage
     * returns.
     */
    public SmartReaderException(String message, int status) {
        super(message);
        this.status = status;
    }

    /**
     * Returns the code given at construction, which is one of the constants when the exception is
     * thrown by NegotiateCryptoCommand.
     */
    public int getStatus() {
        return status;
    }
}
