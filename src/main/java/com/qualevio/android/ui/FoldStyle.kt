/*
 * Declares an enum of three fold styles: Study, Weak and Quiz.
 */
package com.qualevio.android.ui

enum class FoldStyle {
    Study, Weak, Quiz
}
