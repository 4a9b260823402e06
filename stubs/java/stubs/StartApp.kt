// The start command's driver (see README): starts the app under Robolectric from the manifest's
// launcher activity with the stand-in broker up, saves a picture of the screen as target/start.png
// and prints the screen's texts. Run it with: mvn -B test -Dtest=StartApp
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import cz.selrador.nsremote.Phone
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        Broker.up
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch)
            .setup().get().window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        FileOutputStream("target/start.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${launch.component!!.className}: target/start.png")
        Phone.texts(screen).filter { it.isNotEmpty() }.forEach(::println)
    }
}
