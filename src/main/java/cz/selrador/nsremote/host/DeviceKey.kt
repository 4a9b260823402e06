/*
 * Provides the device signing identity from a P-256 key that load() creates once in Android
 * Keystore under a fixed alias and reuses afterwards. sign() signs the UTF-8 message with
 * SHA256withECDSA, converts the DER signature to P1363 and base64-encodes it, while the public key
 * is exported with E2E.pubString.
 */
package cz.selrador.nsremote.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import cz.selrador.nsremote.core.DeviceSigner
import cz.selrador.nsremote.core.E2E

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/** Identita zařízení: klíč P-256 (secp256r1) v Android Keystore, podpisy SHA256withECDSA. */
class DeviceKey private constructor(
    private val priv: PrivateKey,
    pub: ECPublicKey
) : DeviceSigner {

    /** Veřejný klíč zařízení ve formátu E2E.pubString. */
    override val publicKey: String = E2E.pubString(pub)

    /** Podepíše zprávu; vrací podpis ve formátu P1363 v base64. */
    override fun sign(msg: String): String {
        val s = Signature.getInstance("SHA256withECDSA"); s.initSign(priv)
        s.update(msg.toByteArray(Charsets.UTF_8)); return E2E.b64(E2E.derToP1363(s.sign()))
    }

    companion object {
        private const val ALIAS = "NSRemote-Device-P256"
        fun load(): DeviceKey {
            // Klíč P-256 se vytvoří jen jednou, pak se načítá z keystoru.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Generation runs only when the alias is absent, so the same key survives across
            // calls; it is restricted to signing with a SHA-256 digest.
            if (!ks.containsAlias(ALIAS)) {
                KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
                    initialize(
                        KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256).build()
                    )
                    generateKeyPair()
                }
            }
            // The public key is read from the entry's certificate, which the keystore stores with
            // the generated pair; the cast throws if the alias holds any other entry type.
            val e = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
            val pub = e.certificate.publicKey as ECPublicKey
            return DeviceKey(e.privateKey, pub)
        }
    }
}
