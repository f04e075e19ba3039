/*
 * Checks Ed25519 signatures with BigInteger math modulo P = 2^255-19. Points are held as {X, Y, Z,
 * T} extended coordinates. decompress turns 32 bytes into a point through recoverX, and add and
 * mul do the point arithmetic. verify tests s·G against R + k·A, with k taken from SHA-512 over R,
 * the public key and the message.
 */
package ru.galnevik.pnstools.lite.update;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Чистый-Java Ed25519 (только проверка подписи). */
public abstract class Ed25519 {

public static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
public static final BigInteger L = BigInteger.ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
/**
 * D is -121665/121666 mod P, and the division is done by multiplying by 121666^(P-2).
 */
public static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
public static final BigInteger TWO = BigInteger.valueOf(2);
public static final BigInteger I = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
/**
 * This is the neutral point (0,1), so mul with s=0 returns it.
 */
public static final BigInteger[] ZERO = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};
public static final BigInteger[] G;

static {
    // The base point y is 4/5 mod P, and its x is taken as the even root.
    BigInteger by = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
    BigInteger bx = recoverX(by, 0);
    G = new BigInteger[]{bx, by, BigInteger.ONE, bx.multiply(by).mod(P)};
}

/** Распаковать 32-байтовую сжатую точку → extended-коорд или null. */
public static BigInteger[] decompress(byte[] b) {
    BigInteger y = le(b, 0, 32);
    // Bit 255 holds the parity of x and must be cleared before y is used.
    int sign = y.testBit(255) ? 1 : 0;
    y = y.clearBit(255);
    BigInteger x = recoverX(y, sign);
    return x == null ? null : new BigInteger[]{x, y, BigInteger.ONE, x.multiply(y).mod(P)};
}

/** Сложение точек на edwards25519 (extended координаты). */
public static BigInteger[] add(BigInteger[] Pt, BigInteger[] Q) {
    // One formula covers both addition and doubling, which mul needs when it calls add(base,
    // base). The result is not normalized, so Z can be any value.
    BigInteger A = Pt[1].subtract(Pt[0]).multiply(Q[1].subtract(Q[0])).mod(P);
    BigInteger B = Pt[1].add(Pt[0]).multiply(Q[1].add(Q[0])).mod(P);
    BigInteger C = TWO.multiply(Pt[3]).multiply(Q[3]).multiply(D).mod(P);
    BigInteger Dd = TWO.multiply(Pt[2]).multiply(Q[2]).mod(P);
    BigInteger E = B.subtract(A), F = Dd.subtract(C), Gg = Dd.add(C), H = B.add(A);
    return new BigInteger[]{E.multiply(F).mod(P), Gg.multiply(H).mod(P),
            F.multiply(Gg).mod(P), E.multiply(H).mod(P)};
}

/** Скаляр × точка. */
public static BigInteger[] mul(BigInteger s, BigInteger[] Pt) {
    // Double-and-add starts from the low bit. For s=5 (101b), R = base + 4·base.
    BigInteger[] R = ZERO, base = Pt;
    while (s.signum() > 0) {
        if (s.testBit(0)) R = add(R, base);
        base = add(base, base);
        s = s.shiftRight(1);
    }
    return R;
}

public static BigInteger recoverX(BigInteger y, int sign) {
    // A y of P or more is rejected, so only canonical encodings decode.
    if (y.compareTo(P) >= 0) return null;
    BigInteger y2 = y.multiply(y);
    // Solves -x²+y² = 1+d·x²·y² for x², which gives (y²-1)/(d·y²+1).
    BigInteger x2 = y2.subtract(BigInteger.ONE)
            .multiply(D.multiply(y2).add(BigInteger.ONE).modPow(P.subtract(TWO), P)).mod(P);
    // x=0 with sign bit 1 is not a valid encoding.
    if (x2.signum() == 0) return sign == 0 ? BigInteger.ZERO : null;
    // The root candidate is x2^((P+3)/8), which works because P leaves 5 when divided by 8.
    BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
    if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(I).mod(P);
    if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null;
    // Picks the root whose parity matches the sign bit.
    if (x.testBit(0) != (sign == 1)) x = P.subtract(x);
    return x;
}

/** Ed25519 verify: подпись должна быть канонична (s<L), иначе false. msg любой длины. */
public static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
    if (sig == null || pub.length != 32 || sig.length != 64) return false;
    BigInteger[] A = decompress(pub);
    // decompress reads only the first 32 bytes, which are R.
    BigInteger[] R = decompress(sig);
    if (A == null || R == null) return false;
    BigInteger s = le(sig, 32, 32);
    // An s of L or more is rejected, so each signature has only one accepted s.
    if (s.compareTo(L) >= 0) return false;
    MessageDigest sh;
    try { sh = MessageDigest.getInstance("SHA-512"); } catch (NoSuchAlgorithmException e) { return false; }
    sh.update(sig, 0, 32); sh.update(pub); sh.update(msg);
    // The 64-byte digest is read little-endian and reduced mod L.
    BigInteger k = le(sh.digest(), 0, 64).mod(L);
    BigInteger[] left = mul(s, G);
    BigInteger[] right = add(R, mul(k, A));
    // точки равны при (X1*Z2-X2*Z1)=0 и (Y1*Z2-Y2*Z1)=0 по mod p
    BigInteger c1 = left[0].multiply(right[2]).subtract(right[0].multiply(left[2])).mod(P);
    BigInteger c2 = left[1].multiply(right[2]).subtract(right[1].multiply(left[2])).mod(P);
    return c1.signum() == 0 && c2.signum() == 0;
}

/** Беззнаковое little-endian число из len байт начиная с off. */
public static BigInteger le(byte[] b, int off, int len) {
    // The extra leading zero byte keeps the value positive. For {0x01,0x02}, the array becomes
    // {0,0x02,0x01}, which is 513.
    byte[] le = new byte[len + 1];
    for (int i = 0; i < len; i++) le[len - i] = b[off + i];
    return new BigInteger(le);
}

public static byte[] hex(String s) {
    // An odd last character is ignored. "0aff" gives {10, -1}.
    int n = s.length() / 2;
    byte[] r = new byte[n];
    for (int i = 0; i < n; i++) r[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
    return r;
}

}
