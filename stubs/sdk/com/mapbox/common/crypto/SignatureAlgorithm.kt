// Stand-in for Mapbox Common's crypto types (not served here): the signature algorithms known.
package com.mapbox.common.crypto

enum class SignatureAlgorithm { ECDSA }
