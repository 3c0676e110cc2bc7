package io.m100.anfr.openbarres.utils

import java.math.BigInteger

/**
 * Diffie-Hellman key agreement: A = g^secret mod p is sent to the server, which answers B; the
 * shared key is B^secret mod p.
 */
class DHHelper(private val g: BigInteger, private val p: BigInteger, private val localKeySecret: BigInteger) {

    val A: BigInteger by lazy { g.modPow(localKeySecret, p) }

    var B: BigInteger? = null

    val privateKey: BigInteger
        get() = B!!.modPow(localKeySecret, p)

    companion object {
        /**
         * The 2048-bit MODP group of RFC 3526 (group 14), generator 2.
         */
        val MODPGroupPrime2048 = BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
            "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
            "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
            "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
            "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510" +
            "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16
        )
    }
}
