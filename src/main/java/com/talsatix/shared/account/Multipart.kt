package com.talsatix.shared.account

import kotlin.random.Random

/** Pure multipart/form-data builders. */
object Multipart {
    /** The form field name of the single file part. */
    const val FIELD = "file"

    fun contentType(boundary: String): String = "multipart/form-data; boundary=$boundary"

    fun newBoundary(random: Random): String {
        // 16 random bytes give 32 lowercase hex digits. With "oc" the boundary is 34 letters and
        // digits, so it always passes the check in fileBody.
        val hex = (1..16).joinToString("") { random.nextInt(256).toString(16).padStart(2, '0') }
        return "oc$hex"
    }

    /**
     * Hand-built single-part multipart body. The boundary and filename are
     * interpolated verbatim, so both are validated first ([newBoundary] emits the
     * safe shape). Bad arguments throw IllegalArgumentException.
     */
    fun fileBody(
        boundary: String,
        filename: String,
        mime: String,
        bytes: ByteArray,
    ): ByteArray {
        // Letters, digits, '-' and '_' only, so the boundary cannot contain CR, LF or quotes and
        // end its delimiter line early.
        require(boundary.isNotEmpty() && boundary.all { it.isLetterOrDigit() || it == '-' || it == '_' }) { "boundary" }
        // Keeps the quoted header value intact. An empty filename passes.
        require(filename.all { it.isLetterOrDigit() || it == '.' || it == '-' || it == '_' }) { "filename" }
        val head =
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"file\"; filename=\"$filename\"\r\n" +
                "Content-Type: $mime\r\n\r\n"
        // The leading CRLF belongs to the closing delimiter, not to the file bytes.
        val tail = "\r\n--$boundary--\r\n"
        return head.encodeToByteArray() + bytes + tail.encodeToByteArray()
    }
}
