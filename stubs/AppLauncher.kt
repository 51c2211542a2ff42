/*
 * The app's start under Robolectric, its host here (not one of the tests):
 * `mvn -B test -Dtest=AppLauncher` starts the activity that the launcher intent names, with the
 * folder-picker stand-in over target/picked-folder, and writes a picture of each window to
 * target/screen-<n>.png.
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        FolderDocumentsProvider.register(File("target/picked-folder"))
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(cls, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val wmg = WindowManagerGlobal.getInstance()
        wmg.viewRootNames.forEachIndexed { i, name ->
            val v = wmg.getRootView(name)
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            FileOutputStream("target/screen-$i.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/screen-$i.png")
        }
    }
}
