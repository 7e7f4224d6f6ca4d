package com.obravex.checkout.scanner;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.IsoDep;

import com.obravex.stub.StubServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * A customer's phone held to the reader (a plain stand-in for the device): it answers the
 * reader's APDUs as a wallet app does, for one pass, over Apple VAS or Google Smart Tap, and
 * encrypts the pass's barcode to the merchant (VAS) or to the negotiated session (Smart Tap).
 */
class StandInPhone {
    static StandInPhone current;

    private final boolean vas;
    private final String passTypeIdentifier;
    private final String barcode;
    private final PublicKey merchantKey;
    private final byte[] deviceNonce = new byte[32];
    private final KeyPair ephemeral = StubServer.newKeyPair();
    private byte[] sessionId;
    private byte[] readerNonce;
    private byte[] readerKey;

    StandInPhone(boolean vas, String passTypeIdentifier, String barcode, PublicKey merchantKey) {
        this.vas = vas;
        this.passTypeIdentifier = passTypeIdentifier;
        this.barcode = barcode;
        this.merchantKey = merchantKey;
        new SecureRandom().nextBytes(deviceNonce);
    }

    /** The reader side of IsoDep: each command goes to the phone held to it. */
    @Implements(IsoDep.class)
    public static class Reader extends ShadowIsoDep {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            return current.respond(command);
        }
    }

    byte[] respond(byte[] apdu) {
        try {
            int ins = apdu[1] & 0xff;
            if (ins == 0xa4 && apdu[4] == 0x0a) {
                return ok(selectOse());
            } else if (ins == 0xa4) {
                NdefRecord nonce = record("mdn", StubServer.concat(new byte[]{4}, deviceNonce));
                return ok(StubServer.concat(new byte[]{0, 0, 0, 1}, new NdefMessage(nonce).toByteArray()));
            } else if (ins == 0xca) {
                return vasGetData(apdu);
            } else if (ins == 0x53) {
                return ok(negotiate(body(apdu)));
            } else if (ins == 0x50) {
                return ok(smartTapData());
            }
            return new byte[]{0x6d, 0x00};
        } catch (Exception e) {
            return new byte[]{0x6f, 0x00};
        }
    }

    private byte[] selectOse() {
        if (vas) {
            return tlv("6f", StubServer.concat(tlv("50", "ApplePay".getBytes()), tlv("9f21", new byte[]{1, 0})));
        }
        byte[] entry = tlv("61", StubServer.concat(tlv("4f", StubServer.hex("a0000004 76d0000111".replace(" ", ""))),
                tlv("50", "AndroidPay".getBytes())));
        return tlv("6f", StubServer.concat(tlv("50", "AndroidPay".getBytes()), tlv("c0", new byte[]{0, 1}),
                tlv("c1", new byte[]{1}), tlv("a5", tlv("bf0c", entry))));
    }

    private byte[] vasGetData(byte[] apdu) throws GeneralSecurityException {
        if ((apdu[4] & 0xff) != apdu.length - 6) {
            return new byte[]{0x67, 0x00};
        }
        byte[] wanted = StubServer.sha256(passTypeIdentifier.getBytes(StandardCharsets.UTF_8));
        byte[] data = body(apdu);
        int at = indexOf(data, StubServer.hex("9f2520"));
        if (at < 0 || !Arrays.equals(Arrays.copyOfRange(data, at + 3, at + 35), wanted)) {
            return new byte[]{0x6a, (byte) 0x83};
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] key = StubServer.sha256(StubServer.ecdh(ephemeral.getPrivate(), merchantKey));
        byte[] cryptogram = StubServer.concat(StubServer.compress((ECPublicKey) ephemeral.getPublic()), iv,
                StubServer.aesGcm(Cipher.ENCRYPT_MODE, key, iv, barcode.getBytes(StandardCharsets.UTF_8)));
        return ok(tlv("70", tlv("9f27", cryptogram)));
    }

    private byte[] negotiate(byte[] data) throws Exception {
        byte[] inner = find(new NdefMessage(data), "ngr");
        NdefMessage records = new NdefMessage(Arrays.copyOfRange(inner, 2, inner.length));
        sessionId = Arrays.copyOf(find(records, "ses"), 8);
        byte[] params = find(records, "cpr");
        readerNonce = Arrays.copyOfRange(params, 0, 32);
        readerKey = Arrays.copyOfRange(params, 33, 66);
        NdefMessage response = new NdefMessage(
                record("ses", StubServer.concat(sessionId, new byte[]{1, 0})),
                record("dpk", StubServer.compress((ECPublicKey) ephemeral.getPublic())));
        return new NdefMessage(record("nrs", response.toByteArray())).toByteArray();
    }

    private byte[] smartTapData() throws GeneralSecurityException {
        byte[] secret = StubServer.ecdh(ephemeral.getPrivate(), StubServer.decompress(readerKey));
        byte[] key = StubServer.sha256(StubServer.concat(secret, readerNonce, deviceNonce));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] bundle = StubServer.concat(new byte[]{1}, iv,
                StubServer.aesGcm(Cipher.ENCRYPT_MODE, key, iv, barcode.getBytes(StandardCharsets.UTF_8)));
        NdefMessage services = new NdefMessage(record("reb", bundle));
        return new NdefMessage(record("srs", services.toByteArray())).toByteArray();
    }

    private static byte[] find(NdefMessage message, String type) {
        for (NdefRecord record : message.getRecords()) {
            if (Arrays.equals(record.getType(), type.getBytes())) {
                return record.getPayload();
            }
        }
        throw new IllegalArgumentException("no " + type);
    }

    private static NdefRecord record(String type, byte[] payload) {
        return new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, type.getBytes(), null, payload);
    }

    private static byte[] body(byte[] apdu) {
        return Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
    }

    private static byte[] tlv(String tag, byte[] value) {
        byte[] length = value.length < 0x80 ? new byte[]{(byte) value.length} : new byte[]{(byte) 0x81, (byte) value.length};
        return StubServer.concat(StubServer.hex(tag), length, value);
    }

    private static byte[] ok(byte[] data) {
        return StubServer.concat(data, new byte[]{(byte) 0x90, 0x00});
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) {
                return i;
            }
        }
        return -1;
    }
}
