/*
 * One ABI's native bundle: its byte size, SHA-256 digest, and a digest for each library file name.
 */
package com.qualevio.android.media

data class NativePackage(val abi: String, val bytes: Long, val sha256: String, val files: Map<String, String>)
