package cn.com.infosec.icbc;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the bank's signature library: verifies an RSA signature (SHA256withRSA, as the
 * stand-in NC in stubs.StandInServer signs) with the public key of an X.509 certificate.
 */
public class ReturnValue {

    /** 0 when the signature over the first mlength bytes of message holds, 1 when it does not. */
    public static int verifySign(byte[] message, int mlength, byte[] cert, byte[] sign)
        throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        try {
            verifier.initVerify(CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert)));
        } catch (CertificateException e) {
            throw new InvalidKeyException(e);
        }
        verifier.update(Arrays.copyOf(message, Math.min(mlength, message.length)));
        return verifier.verify(sign) ? 0 : 1;
    }

    public static byte[] base64dec(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
