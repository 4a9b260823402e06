package cz.selrador.nsremote.core

// Podpis klíčem zařízení.
interface DeviceSigner {
    val publicKey: String
    /**
     * How the signature is encoded as a string is left to the implementation.
     */
    fun sign(msg: String): String
}
