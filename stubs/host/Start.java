/*
 * Drives MainActivity under Robolectric by tapping views and answering the picker or Settings
 * screens they open, either from tests through tap or from system properties through start.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.example.jnitest.MainActivity;
import com.example.jnitest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The start, doing the host's part in Robolectric: registers StorageProvider over -Dsaf.dir
 * (default target/saf), launches MainActivity and taps the views named in -Dtap (ids,
 * comma-separated) in order, printing each id and the result text. Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Taps the view, answers a host screen that it opens as a user would; returns the result text. */
    public static String tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        if (screen != null) {
            // The folder picker hands back the provider's tree; from Settings the user goes Back.
            boolean picker = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(screen.intent.getAction());
            shadowOf(activity).receiveResult(screen.intent, picker ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    picker ? new Intent().setData(StorageProvider.tree) : null);
        }
        return ((TextView) activity.findViewById(R.id.result)).getText().toString();
    }

    @Test
    public void start() {
        File dir = new File(System.getProperty("saf.dir", "target/saf")).getAbsoluteFile();
        dir.mkdirs();
        StorageProvider.register(dir);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String taps = System.getProperty("tap", "");
        String nativeDir = ReflectionHelpers.callInstanceMethod(activity, "getSafDir");
        if (!taps.contains("permissions_all_files")) {
            // As on a phone where the return from Settings made it before.
            new File(nativeDir).mkdirs();
        }
        System.out.println("SAF folder: " + dir + "\nNative folder: " + nativeDir);
        for (String name : taps.split(",")) {
            if (!name.isEmpty()) {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                System.out.println(name + ": " + tap(activity, id));
            }
        }
    }
}
