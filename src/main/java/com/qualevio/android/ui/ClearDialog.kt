/*
 * Clears the view model's dialog by setting it to an empty string.
 */
package com.qualevio.android.ui

import com.qualevio.android.SwiftViewModel

internal fun clearDialog(vm: SwiftViewModel) {
    vm.dialog = ""
}
