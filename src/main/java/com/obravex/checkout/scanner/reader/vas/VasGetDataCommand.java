package com.obravex.checkout.scanner.reader.vas;

import com.obravex.checkout.scanner.reader.SmartReaderException;
import com.obravex.checkout.scanner.reader.SmartReaderUtils;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * Handles construction of the VAS get data command.
 */

public class VasGetDataCommand {
    // APDU command
    private static final byte[] GET_DATA_COMMAND_PREFIX = {
            (byte) 0x80, (byte) 0xCA, (byte) 0x01, (byte) 0x01
    };

    // Field sections
    private static final byte[] SECTION_PROTOCOL_VERSION = {
            (byte) 0x9F, (byte) 0x22, (byte) 0x02, (byte) 0x01, (byte) 0x00
    };
    private static final byte[] TAG_PASS_TYPE_IDENTIFIER = {
            (byte) 0x9F, (byte) 0x25
    };
    private static final byte[] SECTION_CAPABILITIES_MASK = {
            (byte) 0x9F, (byte) 0x26, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x02
    };
    private static final byte[] SECTION_NONCE = {
            (byte) 0x9F, (byte) 0x28, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    private final byte[] passTypeIdentifierHash;

    /**
     * @param passTypeIdentifier pass type identifier
     * @throws SmartReaderException problem computing hash of pass type ID
     */
    public VasGetDataCommand(String passTypeIdentifier) throws SmartReaderException {
        // SHA-256 of pass type ID
        try {
            this.passTypeIdentifierHash = SmartReaderUtils.getSha256Hash(passTypeIdentifier);
        } catch (NoSuchAlgorithmException e) {
            throw new SmartReaderException("Hash pass type identifier error.", SmartReaderException.VAS_GET_DATA_HASH_ERROR);
        }
    }

    /**
     * Gets the command as a byte array, with a trailing 0x00 byte.
     *
     * @return command bytes
     */
    public byte[] commandToByteArray() {
        // Total command length: prefix, length byte, fields, trailing byte
        int payloadLength =
                GET_DATA_COMMAND_PREFIX.length
                        + 1
                        + SECTION_PROTOCOL_VERSION.length
                        + TAG_PASS_TYPE_IDENTIFIER.length
                        + 1
                        + passTypeIdentifierHash.length
                        + SECTION_CAPABILITIES_MASK.length
                        + SECTION_NONCE.length
                        + 1;
        ByteBuffer msg = ByteBuffer.allocate(payloadLength);

        // Command prefix
        msg.put(GET_DATA_COMMAND_PREFIX);
        // Lc counts the fields only: not the prefix, the length byte or the trailing 00.
        msg.put((byte) (payloadLength - 6));

        // Fields
        msg.put(SECTION_PROTOCOL_VERSION);
        msg.put(TAG_PASS_TYPE_IDENTIFIER).put((byte) passTypeIdentifierHash.length).put(passTypeIdentifierHash);
        msg.put(SECTION_CAPABILITIES_MASK);
        msg.put(SECTION_NONCE);

        // Adding trailing 0x00 byte
        msg.put((byte) 0x00);

        return msg.array();
    }
}
