/*
 * Provides a verify-only ECDSA signature engine built on BouncyCastle, with one subclass each for
 * SHA-256, SHA-384 and SHA-512. engineInitVerify must come first: it decodes the public key into
 * EC parameters, arms the signer for verification and clears the digest. The update calls stream
 * the message into that digest. engineVerify then finishes the hash, decodes the DER (r, s) pair
 * and checks it against the key. Signing and engine parameters are always rejected.
 */
package com.syvitix.android;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PublicKeyFactory;

public abstract class LegacyECDSA extends SignatureSpi {
    /**
     * Holds every byte passed to update between engineInitVerify and engineVerify; it is per
     * instance, so one engine cannot check two messages at once.
     */
    private final Digest digest;
    private final ECDSASigner signer = new ECDSASigner();

    protected LegacyECDSA(Digest digest) {
        this.digest = digest;
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        try {
            // getEncoded gives the key's X.509 encoding, which the factory parses; a key that is
            // not EC fails the cast and surfaces as InvalidKeyException below.
            ECPublicKeyParameters parameters = (ECPublicKeyParameters) PublicKeyFactory.createKey(key.getEncoded());
            signer.init(false, parameters);
            // Discards bytes fed before this init, so a reused engine hashes only the new message.
            digest.reset();
        } catch (Exception error) {
            throw new InvalidKeyException("Cannot decode EC certificate key: " + error);
        }
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        throw new InvalidKeyException("Verification only");
    }

    @Override
    protected void engineUpdate(byte input) {
        digest.update(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        throw new SignatureException("Verification only");
    }

    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        // The buffer is sized by the digest, for example 32 bytes for SHA-256 or 64 for SHA-512.
        byte[] hash = new byte[digest.getDigestSize()];
        // BouncyCastle's doFinal also resets the digest, so the next verification starts from an
        // empty hash.
        digest.doFinal(hash, 0);
        try {
            // Decodes the DER SEQUENCE of two integers and checks them against the curve order of
            // the key from engineInitVerify.
            BigInteger[] rs = StandardDSAEncoding.INSTANCE.decode(signer.getOrder(), signature);
            return signer.verifySignature(hash, rs[0], rs[1]);
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    protected void engineSetParameter(String key, Object value) {
        throw new InvalidParameterException("Unsupported parameter");
    }

    @Override
    protected Object engineGetParameter(String key) {
        throw new InvalidParameterException("Unsupported parameter");
    }

    public static final class SHA256 extends LegacyECDSA {
        public SHA256() {
            super(new SHA256Digest());
        }
    }

    public static final class SHA384 extends LegacyECDSA {
        public SHA384() {
            super(new SHA384Digest());
        }
    }

    public static final class SHA512 extends LegacyECDSA {
        public SHA512() {
            super(new SHA512Digest());
        }
    }
}
