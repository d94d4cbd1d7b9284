package dk.soldavo.ehealth.futkol.extensions

import java.util.Base64

/**
 * @return a base64 encoded string.
 */
fun String.toBase64EncodedString(): String {
    // Standard alphabet with padding over UTF-8 bytes; for example "hi" becomes "aGk=".
    return String(Base64.getEncoder().encode(toByteArray(Charsets.UTF_8)))
}
