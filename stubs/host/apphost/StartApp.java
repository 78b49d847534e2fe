// The start command's host (not part of the app): Robolectric stands in for the phone. It
// starts the API stand-in, launches the app from its launcher activity, lets the splash go on
// to the main screen, prints what the main screen shows and saves a screenshot under target/.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package apphost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.fenrorel.player.MainActivity;
import de.fenrorel.player.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        MainActivity main = host.launch();
        AppHost.waitFor(() -> main.m_audioServiceBinder != null
                && ((TextView) main.findViewById(R.id.fragment_player).findViewById(R.id.title)).length() > 0, 15000);
        AppHost.idle(2000);
        ExpandableListView menu = main.findViewById(R.id.expandableListView);
        System.out.println("Main screen menu:");
        for (int g = 0; menu != null && g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            System.out.println("  " + text(menu.getExpandableListAdapter().getGroupView(g, false, null, menu)));
            if (menu.isGroupExpanded(g))
                for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++)
                    System.out.println("    - " + text(menu.getExpandableListAdapter().getChildView(g, c, false, null, menu)));
        }
        View player = main.findViewById(R.id.fragment_player);
        boolean playing = main.m_audioServiceBinder != null && main.m_audioServiceBinder.isPlaying();
        String button = player.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE ? "stop button shown" : "play button shown";
        System.out.println("Mini player: " + text(player.findViewById(R.id.title)) + " | " + (playing ? "playing" : "stopped")
                + " (" + button + (main.m_audioServiceBinder != null ? ", audio service bound" : ", audio service not bound") + ")");
        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
        host.stop();
    }

    private static String text(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = text(((android.view.ViewGroup) v).getChildAt(i));
                if (v.getVisibility() == View.VISIBLE && !t.isEmpty())
                    s.append(s.length() > 0 ? " | " : "").append(t);
            }
        return s.toString();
    }
}
