package io.ionic.liveupdates.urltokenvalidation

/**
 * The validity of a custom URL token could not be established.
 */
class InvalidSignatureException(message: String) : Exception(message)
