package com.qualevio.android.data

/**
 * status holds the HTTP response code, and code names the failing call.
 */
class ApiFailure(val status: Int, val code: String, message: String) : Exception(message)
