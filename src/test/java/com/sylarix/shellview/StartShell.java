/*
 * Renders MainActivity with native graphics on an 800×480 dp landscape screen in the default
 * market. It prints the bundled banner's game and URI, each icon's name and URI, and the path of
 * the saved screenshot, and asserts nothing.
 */
package com.sylarix.shellview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.sylarix.barnyarn.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The shell panel's start: shows MainActivity (default market) as a device would, prints it, saves its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartShell {
    @Test
    public void start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time lets the panel's delayed showing run before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The banner and icon views keep the URI they were set from in the private mUri field,
        // read by reflection; when that field is null it prints as "null".
        Object uri = ReflectionHelpers.getField(a.bottombanner, "mUri");
        String banner = String.valueOf(uri);
        // The banner is named by matching the end of its URI to a BANNER item's image file in the
        // bundled defaultview XML.
        for (GameItem item : Helpers.parseXML(a.getResources().getXml(R.xml.defaultview)))
            if (item.getType() == GameItem.ItemType.BANNER && banner.endsWith("/" + item.getImageFilename()))
                System.out.println("Banner: " + item.getGameName() + "  " + banner);
        for (int i = 0; i < a.gamelist.getChildCount(); i++) {
            View item = a.gamelist.getChildAt(i);
            System.out.println("Icon " + (i + 1) + ": " + ((TextView) item.findViewById(R.id.sv_gamename)).getText()
                    + "  " + ReflectionHelpers.getField(item.findViewById(R.id.sv_gameicon), "mUri"));
        }

        System.out.println("Screen: " + GameRun.saveScreen(a, "shell"));
    }
}
