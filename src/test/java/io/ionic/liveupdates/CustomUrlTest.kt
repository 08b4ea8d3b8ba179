/*
 * Gives setCustomUrl two tokens that are both refused, each with a different exception, and checks
 * that Client.customUrl keeps its value.
 */
package io.ionic.liveupdates

import android.util.Base64
import io.ionic.liveupdates.network.Client
import io.ionic.liveupdates.urltokenvalidation.InvalidSignatureException
import io.ionic.liveupdates.urltokenvalidation.PublicKeyException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The vendor's key that custom URL tokens are signed with is not in this project: every token is refused. */
class CustomUrlTest : LiveUpdateTest() {

    @Test
    fun tokensAreRefusedAndTheUpdateUrlStays() {
        val url = Client.customUrl
        // "not a token" has no period, so it splits into one part, which fromToken rejects before
        // any key is read.
        assertThrows(InvalidSignatureException::class.java) { LiveUpdateManager.setCustomUrl(context, "not a token") }
        val flags = Base64.URL_SAFE or Base64.NO_WRAP
        val payload = Base64.encodeToString("{\"packageNames\":[\"${context.packageName}\"],\"url\":\"http://127.0.0.1:1\"}".toByteArray(), flags)
        val signature = Base64.encodeToString(ByteArray(256) { it.toByte() }, flags)
        // Both parts are valid Base64, so parsing succeeds. The first step to fail is loading the
        // public key, which throws PublicKeyException before the signature is checked.
        assertThrows(PublicKeyException::class.java) { LiveUpdateManager.setCustomUrl(context, "$payload.$signature") }
        assertEquals(url, Client.customUrl)
    }
}
