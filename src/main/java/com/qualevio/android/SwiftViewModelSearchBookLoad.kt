/*
 * Loads the book for search by delegating entirely to loadBook.
 */
package com.qualevio.android

internal suspend fun SwiftViewModel.searchBookLoad() { loadBook() }
