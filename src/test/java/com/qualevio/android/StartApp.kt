package com.qualevio.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity against the stand-in; prints the first screen's texts and writes its picture.
 *  Not part of the test run (surefire picks up only *Test classes); run it with mvn test -Dtest=StartApp. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun firstScreen() {
        start()
        println("server stand-in: ${StandIn.origin}")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [" + it.text + "]") }
                node.children.forEach { walk(it) }
            }
            walk(root)
        }
        activity.onActivity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${out.absolutePath}")
        }
    }
}
