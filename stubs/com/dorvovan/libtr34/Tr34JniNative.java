/*
 * Stand-in for the terminal's native TR-34 library, a key receiving device (KRD) that a key
 * distribution host (KDH) binds to and loads keys into. The TR-34 message syntax (CMS) of the
 * library is not in the code; here the messages are plain: the credentials are X.509
 * SubjectPublicKeyInfo DER (the KRD's own RSA-2048 pair, the KDH's public key), a request is a
 * random nonce, and a key token response holds, after a 4-byte count and a 4-byte destination
 * master-key index per key, per key: a 2-byte length and the key under the KRD public key (RSA
 * PKCS#1), then the KDH's SHA256withRSA signature of the nonce and that cipher text; the reply is
 * a 3-byte check value per key. An unbind response is the KDH's signature of
 * the unbind nonce.
 */
package com.dorvovan.libtr34;

import com.xinguodu.ddiinterface.SecureModule;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class Tr34JniNative {

    private static final byte[] VERSION = "TR-34 2019".getBytes();
    private static KeyPair krd;
    private static PublicKey kdh;
    private static byte[] nonce;

    /** run: forgets the binding and the KRD key pair. */
    public static synchronized void reset() {
        krd = null;
        kdh = null;
        nonce = null;
    }

    public static synchronized int ddi_security_pinpad_tr34_cmd_deal(int dev, int cmd, int inLen, byte[] in, int[] outLen, byte[] out, int outCap) {
        try {
            switch (cmd) {
                case 0:
                    return reply(VERSION, outLen, out);
                case 3:
                    return reply(krd().getPublic().getEncoded(), outLen, out);
                case 4:
                    kdh = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Arrays.copyOf(in, inLen)));
                    return 0;
                case 5:
                case 7:
                    if (kdh == null) {
                        return -1;
                    }
                    nonce = new byte[in[0] > 0 ? in[0] : 16];
                    new SecureRandom().nextBytes(nonce);
                    return reply(nonce, outLen, out);
                case 6:
                    if (!verify(Arrays.copyOf(in, inLen), nonce)) {
                        return -1;
                    }
                    kdh = null;
                    nonce = null;
                    return 0;
                case 8:
                    return loadKeys(ByteBuffer.wrap(in, 0, inLen), outLen, out);
                default:
                    return -1;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return -2;
        }
    }

    private static int loadKeys(ByteBuffer in, int[] outLen, byte[] out) throws GeneralSecurityException {
        int[] dest = new int[in.getInt()];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = in.getInt();
        }
        byte[] kcvs = new byte[dest.length * 3];
        byte[] used = nonce;
        nonce = null;
        for (int i = 0; i < dest.length; i++) {
            byte[] cipherKey = new byte[in.getShort()];
            in.get(cipherKey);
            byte[] signature = new byte[kdh == null ? 0 : (((RSAKey) kdh).getModulus().bitLength() + 7) / 8];
            in.get(signature);
            byte[] signed = Arrays.copyOf(used == null ? new byte[0] : used, (used == null ? 0 : used.length) + cipherKey.length);
            System.arraycopy(cipherKey, 0, signed, signed.length - cipherKey.length, cipherKey.length);
            if (used == null || !verify(signature, signed)) {
                return -1;
            }
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, krd().getPrivate());
            byte[] key = c.doFinal(cipherKey);
            SecureModule.putKey(SecureModule.AREA_MASTER, dest[i], key, SecureModule.DES);
            System.arraycopy(SecureModule.kcv(SecureModule.AREA_MASTER, dest[i]), 0, kcvs, i * 3, 3);
        }
        return reply(kcvs, outLen, out);
    }

    private static boolean verify(byte[] signature, byte[] data) throws GeneralSecurityException {
        if (kdh == null || data == null) {
            return false;
        }
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(kdh);
        s.update(data);
        return s.verify(signature);
    }

    private static KeyPair krd() throws GeneralSecurityException {
        if (krd == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            krd = g.generateKeyPair();
        }
        return krd;
    }

    private static int reply(byte[] data, int[] outLen, byte[] out) {
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }
}
