/*
 * Checks a typed address before any connection. It must be four dotted decimal octets without
 * leading zeros, each 0 to 255. It must lie in 10/8, 172.16/12 or 192.168/16, or in 169.254 with a
 * third octet of 1 to 254, and must not end in 255.
 */
package com.callalor.connect

/**
 * Accepte uniquement les adresses IPv4 privées ou de lien local,
 * en refusant tout dernier octet à 255.
 */
object Ipv4Validator {
    fun isValid(value: String): Boolean {
        val octets = value.trim().split('.')

        if (octets.size != 4) return false

        return octets.all { octet ->
            octet.isNotEmpty() && octet.length <= 3 && octet.all(Char::isDigit) && (octet == "0" || !octet.startsWith("0"))
        }.and(
            octets.map { it.toIntOrNull() ?: return false }.let { numbers ->
                numbers.all { it in 0..255 }.and(
                    run {
                        val a = numbers[0]
                        val b = numbers[1]
                        val c = numbers[2]
                        val d = numbers[3]

                        when {
                            d == 255 -> false
                            a == 10 -> true
                            a == 172 && b in 16..31 -> true
                            a == 192 && b == 168 -> true
                            a == 169 && b == 254 && c in 1..254 -> true
                            else -> false
                        }
                    }
                )
            }
        )
    }
}
