/*
 * Key loading on the PIN pad that DeviceEngine hands out: RSA keys, transport keys, TR-31 key
 * blocks, TR-34 binding and key tokens, NETS and KEK keys; the test plays the host, building what
 * it sends with java.security and javax.crypto and checking the keys by their ciphers.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.DATA;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.KEY_A;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.KEY_B;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.MK;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.cbc;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.ecb;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.hex;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.x919;
import static com.dorvovan.oaf.apiv3.device.pinpad.PinPadImplTest.xor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorvovan.common.ByteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Checks the PIN pad's key-loading calls by playing the host: each test wraps or signs what it
 * sends with JCE ciphers, then proves the loaded key by matching device output or check values
 * against the same cipher run locally. setUp gives each test a pin pad from
 * PinPadImplTest.freshPinPad whose master key index 1 holds MK, and it creates one 1024-bit RSA
 * host pair that later tests reuse through a static field. The helpers rsa, sign, keyToken and
 * tr31 build the host's side of each exchange, and rsa serves both to wrap keys for the device and
 * to unwrap what it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyLoadTest {

    /**
     * Ten-byte key serial number sent with each DUKPT load; reading it back through
     * dukptCurrentKsn shows the slot took it as given.
     */
    private static final byte[] KSN = hex("FFFF9876543210E00000");
    /**
     * Static because JUnit makes a new test instance per test; the pair is generated only while
     * this is null, so one pair serves the whole class.
     */
    private static KeyPair host;

    private PinPad pinPad;

    @Before
    public void setUp() throws Exception {
        pinPad = PinPadImplTest.freshPinPad();
        // MK wraps keys in several tests (TR-31 with TMK, dukptCipherKeyInject, NETS keys, the
        // KEK, writeMkeyBySecretData), so master key 1 must hold it before each test; 0 is the
        // success code.
        assertEquals(0, pinPad.writeMKey(1, MK, 16));
        if (host == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            host = g.generateKeyPair();
        }
    }

    @Test
    public void rsaKeysAreGeneratedLoadedAndUsed() throws Exception {
        assertEquals(0, pinPad.rsaGenerateKeyPair(1, RSAKeyLenEnum.RSA_LEN_1024));
        // The device returns its public key in X.509 SubjectPublicKeyInfo form, which is what
        // X509EncodedKeySpec parses.
        PublicKey device = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.rsaGetPublicKey(1)));
        // Both directions are checked: host encrypts with the device's public key and the device's
        // private key restores DATA, then the device's private-key output is opened with the
        // public key, which PKCS#1 padding in JCE allows.
        assertArrayEquals(DATA, pinPad.rsaCalcData(1, RSAKeyTypeEnum.RSA_PRIVATE, CalcModeEnum.DECRYPT, false,
                rsa(Cipher.ENCRYPT_MODE, device, DATA)));
        assertArrayEquals(DATA, rsa(Cipher.DECRYPT_MODE, device,
                pinPad.rsaCalcData(1, RSAKeyTypeEnum.RSA_PRIVATE, CalcModeEnum.ENCRYPT, false, DATA)));
        // Loading the host's public key into slot 2 is proved by the host's private key reversing
        // the device's encryption there.
        assertEquals(0, pinPad.rsaLoadKey(2, RSAKeyTypeEnum.RSA_PUBLIC, RSAKeyLenEnum.RSA_LEN_1024, host.getPublic().getEncoded()));
        assertArrayEquals(DATA, rsa(Cipher.DECRYPT_MODE, host.getPrivate(),
                pinPad.rsaCalcData(2, RSAKeyTypeEnum.RSA_PUBLIC, CalcModeEnum.ENCRYPT, false, DATA)));
        // Slot 3 never had an RSA key, so no public key comes back.
        assertNull(pinPad.rsaGetPublicKey(3));
    }

    @Test
    public void dukptKeysComeUnderTransportKeys() throws Exception {
        byte[] kcv = new byte[4];
        // The device makes a TDES transport key in index 3, returns it RSA-wrapped under the host
        // key given as hex, and fills kcv with the first 4 bytes of that key encrypting 8 zero
        // bytes.
        byte[] cipher = pinPad.getTransportKey(3, TransportKeyTypeEnum.TDES,
                ByteUtils.byteArray2HexString(host.getPublic().getEncoded()), kcv);
        byte[] tk = rsa(Cipher.DECRYPT_MODE, host.getPrivate(), cipher);
        assertArrayEquals(Arrays.copyOf(ecb("DESede", tk, new byte[8], true), 4), kcv);
        byte[] ipekKcv = new byte[3];
        // The IPEK goes in TDES-ECB under the transport key from index 3; the reply KCV is 3 bytes
        // this time and the key lands in DUKPT slot 2.
        assertEquals(0, pinPad.dukptKeyInjectByTransportKey(3, 2, DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA,
                DukptKeyTypeEnum.IPEK, CipherTypeEnum.TDES, ecb("DESede", tk, KEY_A, true), KSN, ipekKcv));
        assertArrayEquals(Arrays.copyOf(ecb("DESede", KEY_A, new byte[8], true), 3), ipekKcv);
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(2));

        // The reply is two fields split at the 0x1C separator: the hex RSA-wrapped transport key
        // and its 3-byte KCV in hex, compared as text so case must match byteArray2HexString.
        String[] reply = pinPad.usInjectRsaPK(host.getPublic().getEncoded()).split("\u001C");
        tk = rsa(Cipher.DECRYPT_MODE, host.getPrivate(), hex(reply[0]));
        assertEquals(ByteUtils.byteArray2HexString(Arrays.copyOf(ecb("DESede", tk, new byte[8], true), 3)), reply[1]);
        assertEquals(0, pinPad.usInjectCipherKey(12, DukptKeyTypeEnum.IPEK, DukptAESGenerateKeyTypeEnum.DUKPT_MODE_KEY_TYPE_2TDEA,
                ecb("DESede", tk, KEY_B, true), KSN));
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(12));
        // counter 0: the data key comes from the IPEK itself
        byte[] variant = xor(KEY_B, hex("0000000000FF00000000000000FF0000"));
        // Expected value: KEY_B XOR the mask, that masked key encrypting its own 16 bytes to give
        // the data key, which then encrypts DATA in ECB.
        assertArrayEquals(ecb("DESede", ecb("DESede", variant, variant, true), DATA, true),
                pinPad.dukptEncrypt(12, DukptKeyModeEnum.REQUEST, DATA, 16));
    }

    @Test
    public void tr31KeyBlocksAreUnwrappedUnderTheirKeys() throws Exception {
        byte[] kbpk = KEY_B;
        // KEY_B serves as the key block protection key at index 1 for the TR-31 loads below.
        assertEquals(0, pinPad.injectKBPK(1, kbpk, 16));
        byte[] kcv = new byte[4];
        // A P0 block lands as the PIN work key in slot 2, so calcWKeyKCV for PINKEY there equals
        // the 4-byte KCV just returned.
        assertEquals(0, pinPad.injectTr31Key(1, 2, tr31("P0", KEY_A, kbpk, ""), kcv));
        assertArrayEquals(Arrays.copyOf(ecb("DESede", KEY_A, new byte[8], true), 4), kcv);
        assertArrayEquals(kcv, pinPad.calcWKeyKCV(2, WorkKeyTypeEnum.PINKEY));
        // A K0 block lands in master key slot 5, which encryptByMKey then proves.
        assertEquals(0, pinPad.injectTr31Key(1, 5, tr31("K0", KEY_A, kbpk, ""), new byte[3], null));
        assertArrayEquals(ecb("DESede", KEY_A, DATA, true), pinPad.encryptByMKey(5, DATA, 16));
        // Index 2 never got a KBPK, so the same block is refused with -1.
        assertEquals(-1, pinPad.injectTr31Key(2, 5, tr31("K0", KEY_A, kbpk, ""), new byte[3], null));

        // The M3 block is wrapped under MK and loaded with master key 1; the X9.19 MAC is compared
        // over DATA zero-padded or cut to 16 bytes.
        assertEquals(0, pinPad.injectTr31KeyWithTMK(1, 1, tr31("M3", KEY_A, MK, ""), new byte[4]));
        assertArrayEquals(x919(KEY_A, Arrays.copyOf(DATA, 16)), pinPad.calcMac(1, MacAlgorithmModeEnum.X919, DATA));
        // For a D0 block the device returns the full 8-byte encryption of a zero block, and
        // calcWKeyKCV for TDKEY gives its first 4 bytes.
        assertArrayEquals(ecb("DESede", KEY_B, new byte[8], true), pinPad.injectTR31WK(1, tr31("D0", KEY_B, kbpk, "")));
        assertArrayEquals(Arrays.copyOf(ecb("DESede", KEY_B, new byte[8], true), 4), pinPad.calcWKeyKCV(1, WorkKeyTypeEnum.TDKEY));

        // The optional block carries the KSN: "KS", length 0x18 = 24 characters (2 id + 2 length +
        // 20 hex digits), then the KSN in hex.
        assertEquals(0, pinPad.dukptKeyInjectWithTR31(1, 3, tr31("B1", KEY_A, kbpk, "KS18" + ByteUtils.byteArray2HexString(KSN))));
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(3));
        // Here the IPEK comes TDES-ECB under MK from master key 1 into DUKPT slot 4, with no TR-31
        // wrapping.
        assertEquals(0, pinPad.dukptCipherKeyInject(4, 1, null, DukptKeyTypeEnum.IPEK, CalcModeEnum.DECRYPT,
                ecb("DESede", MK, KEY_A, true), KSN));
        assertArrayEquals(KSN, pinPad.dukptCurrentKsn(4));
    }

    @Test
    public void tr34BindsLoadsKeysAndUnbinds() throws Exception {
        assertEquals("TR-34 2019", pinPad.tr34GetVersion());
        // The bind request returns the device's RSA public key, which encrypts the key in the
        // token; the host key is bound in the response.
        PublicKey krd = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pinPad.tr34BindCertRequest()));
        assertEquals(0, pinPad.tr34BindCertResponse(host.getPublic().getEncoded()));
        byte[] nonce = pinPad.tr34RemoteKeyLoadRequest(16);
        assertEquals(16, nonce.length);
        byte[] token = keyToken(krd, nonce, KEY_A);
        // The device checks the signature over nonce and cipher text, loads KEY_A into master key
        // slot 6 and returns a 3-byte KCV.
        assertArrayEquals(Arrays.copyOf(ecb("DESede", KEY_A, new byte[8], true), 3),
                pinPad.tr34RemoteKeyLoadResponse(new int[]{6}, token));
        assertArrayEquals(ecb("DESede", KEY_A, DATA, true), pinPad.encryptByMKey(6, DATA, 16));
        // Sending the same token again is refused with null.
        assertNull(pinPad.tr34RemoteKeyLoadResponse(new int[]{6}, token));

        // The unbind request is signed with the host key; once unbound, a new key-load request
        // gets null.
        assertEquals(0, pinPad.tr34UnbindCertResponse(sign(pinPad.tr34UnbindCertRequest(8))));
        assertNull(pinPad.tr34RemoteKeyLoadRequest(16));
    }

    @Test
    public void netsKeysSessionKeysAndKeysUnderAKek() throws Exception {
        byte[] zeroIv = new byte[8];
        // The two NETS keys are written CBC-encrypted under MK with a zero IV: KEY_A into slot 5
        // and KEY_B into slot 6, both under master key 1.
        assertEquals(0, pinPad.writeBseedKey(5, cbc("DESede", MK, zeroIv, KEY_A, true), 16, 1));
        assertEquals(0, pinPad.writeGkmKey(6, cbc("DESede", MK, zeroIv, KEY_B, true), 16, 1));
        byte[] csn = hex("0102030405060708");
        byte[] can = hex("1112131415161718");
        byte[] trnCrn = hex("A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B8");
        // The session MAC key goes to slot 7 using slots 6 and 5; below, CSN then CAN make 16
        // bytes, XOR TRN/CRN, encrypt under KEY_A then under KEY_B.
        assertEquals(0, pinPad.generateSessionKey(7, WorkKeyTypeEnum.MACKEY, csn, can, trnCrn, 6, 5, CalcModeEnum.ENCRYPT));
        // copyOf pads the 8-byte CSN to 16 with zeros so CAN can fill the second half.
        byte[] data = Arrays.copyOf(csn, 16);
        System.arraycopy(can, 0, data, 8, 8);
        byte[] session = ecb("DESede", KEY_B, ecb("DESede", KEY_A, xor(data, trnCrn), true), true);
        assertArrayEquals(Arrays.copyOf(ecb("DESede", session, new byte[8], true), 4), pinPad.calcWKeyKCV(7, WorkKeyTypeEnum.MACKEY));

        assertEquals(0, pinPad.writeKek(4, ecb("DESede", MK, KEY_B, true), 16, 1, DecryptKeyAlgorithmEnum.TDES));
        // KEY_B becomes KEK 4 under MK, and KEY_A wrapped under that KEK becomes PIN key 1, which
        // the KCV check confirms.
        assertEquals(0, pinPad.writeWKeyByKek(4, ecb("DESede", KEY_B, KEY_A, true), 16, 1, WorkKeyTypeEnum.PINKEY,
                DecryptKeyAlgorithmEnum.TDES));
        assertArrayEquals(Arrays.copyOf(ecb("DESede", KEY_A, new byte[8], true), 4), pinPad.calcWKeyKCV(1, WorkKeyTypeEnum.PINKEY));
        // KEY_A under MK is written through master key 1 to master key slot 8, as encryptByMKey(8)
        // then confirms.
        assertEquals(0, pinPad.writeMkeyBySecretData(1, AlgorithmModeEnum.DES, 8, 0, 0, ecb("DESede", MK, KEY_A, true), 16));
        assertArrayEquals(ecb("DESede", KEY_A, DATA, true), pinPad.encryptByMKey(8, DATA, 16));
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
        // PKCS#1 v1.5 padding; the same helper wraps with a public key and opens device output
        // with either key.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c.doFinal(data);
    }

    private static byte[] sign(byte[] data) throws Exception {
        // SHA256withRSA with the host private key, for both the unbind reply and key tokens.
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign((PrivateKey) host.getPrivate());
        s.update(data);
        return s.sign();
    }

    /** The key under the KRD key, then the host's signature of the nonce and that cipher text. */
    private static byte[] keyToken(PublicKey krd, byte[] nonce, byte[] key) throws Exception {
        byte[] cipher = rsa(Cipher.ENCRYPT_MODE, krd, key);
        // The signed bytes are the nonce then the cipher text, e.g. 16 + 128 = 144 bytes for a
        // 1024-bit device key.
        byte[] signed = Arrays.copyOf(nonce, nonce.length + cipher.length);
        System.arraycopy(cipher, 0, signed, nonce.length, cipher.length);
        byte[] signature = sign(signed);
        // Layout: 2-byte big-endian cipher length (ByteBuffer's default order), cipher, signature;
        // with both keys 1024-bit that is 2 + 128 + 128 = 258 bytes.
        return ByteBuffer.allocate(2 + cipher.length + signature.length).putShort((short) cipher.length).put(cipher)
                .put(signature).array();
    }

    /**
     * A TR-31 key block, version C: the key's length in bits, the key and zeros, TDES-CBC under
     * KBPK ^ 45.. with the header's first 8 bytes as IV, then the CBC-MAC under KBPK ^ 4D.. of the
     * header and the cipher text, 4 bytes.
     */
    static byte[] tr31(String usage, byte[] key, byte[] kbpk, String optional) throws Exception {
        // For a 16-byte key the clear field is 0x00 0x80 (128 bits), the key, then 6 zero bytes to
        // 24.
        byte[] clear = Arrays.copyOf(new byte[]{0, (byte) (key.length * 8)}, 24);
        System.arraycopy(key, 0, clear, 2, key.length);
        // Length in characters: 16 header + optional blocks + 48 hex of cipher + 8 hex of MAC,
        // e.g. 72, or 96 with the 24-character KS block.
        int total = 16 + optional.length() + clear.length * 2 + 8;
        // Fixed header is 16 characters: 'C', the 4-digit length, 2-char usage, "TB00N", the
        // 2-digit count of optional blocks and "00".
        String header = String.format("C%04d%sTB00N%02d00%s", total, usage, optional.isEmpty() ? 0 : 1, optional);
        // The IV is the ASCII of the header's first 8 characters.
        byte[] enc = cbc("DESede", xor(kbpk, hex("45454545454545454545454545454545")), header.substring(0, 8).getBytes(),
                clear, true);
        byte[] macData = Arrays.copyOf(header.getBytes(), header.length() + enc.length);
        System.arraycopy(enc, 0, macData, header.length(), enc.length);
        // The MAC input is zero-padded to whole 8-byte blocks, e.g. 16 + 24 = 40 bytes needs none;
        // the last CBC block is the MAC.
        byte[] c = cbc("DESede", xor(kbpk, hex("4D4D4D4D4D4D4D4D4D4D4D4D4D4D4D4D")), new byte[8],
                Arrays.copyOf(macData, (macData.length + 7) / 8 * 8), true);
        String mac = ByteUtils.byteArray2HexString(Arrays.copyOfRange(c, c.length - 8, c.length - 4));
        // The block is all ASCII: header, cipher text as hex, then the MAC's 4 bytes as 8 hex
        // digits.
        return (header + ByteUtils.byteArray2HexString(enc) + mac).getBytes();
    }
}
