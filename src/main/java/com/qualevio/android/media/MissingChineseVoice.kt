/*
 * Error with a fixed Chinese message saying no usable Chinese reading voice exists.
 */
package com.qualevio.android.media

class MissingChineseVoice(cause: Throwable? = null) : IllegalStateException("当前手机缺少可用的中文朗读语音", cause)
