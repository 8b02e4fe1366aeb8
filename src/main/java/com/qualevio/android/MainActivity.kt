package com.qualevio.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.qualevio.android.ui.SwiftApp

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val model = SwiftViewModel(applicationContext)
    setContent { SwiftApp(model) }
  }
}
