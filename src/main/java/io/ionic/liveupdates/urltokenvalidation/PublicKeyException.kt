package io.ionic.liveupdates.urltokenvalidation

/**
 * The public key that custom URL tokens are checked with is missing or not valid.
 */
class PublicKeyException(message: String) : Exception(message)
