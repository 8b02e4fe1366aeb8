/*
 * Pairs a pos string with its definition text.
 */
package com.qualevio.android.ui

data class StudyDefinition(val pos: String, val text: String)
