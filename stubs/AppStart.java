/*
 * The app's start on this machine, where Robolectric stands in for the phone. It does the phone's
 * part and no more: it registers the call-log and documents provider stand-ins, fills the call
 * log with a few calls of today, grants the call-log permissions as the user would at the prompt,
 * launches the real MainActivity, prints each row it lists, and saves pictures of the main and
 * Settings screens to target/start-main.png and target/start-settings.png.
 *
 * Run: mvn -B test -Dtest=AppStart   (its name keeps it out of the normal test run)
 */
package stubs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mellatix.audiotxtlog.MainActivity;
import com.mellatix.audiotxtlog.R;
import com.mellatix.audiotxtlog.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallLogStub.install();
        File recordings = new File("target/start-recordings");
        recordings.mkdirs();
        DocumentsStub.install(recordings);

        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        long midnight = day.getTimeInMillis();
        long hour = 3600_000L;
        CallLogStub.addCall(app, "+919876543210", "Asha Patel", CallLog.Calls.INCOMING_TYPE, midnight + 9 * hour, 185);
        CallLogStub.addCall(app, "+919812345678", null, CallLog.Calls.OUTGOING_TYPE, midnight + 10 * hour, 62);
        CallLogStub.addCall(app, "+917700112233", "Ravi Shah", CallLog.Calls.MISSED_TYPE, midnight + 11 * hour, 0);
        CallLogStub.addCall(app, "+918899001122", null, CallLog.Calls.REJECTED_TYPE, midnight + 12 * hour, 0);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listView);
        long deadline = System.currentTimeMillis() + 10_000;
        while (list.getCount() < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.txtNumber) + " | " + text(row, R.id.txtMeta)
                    + " | " + text(row, R.id.txtRecStatus) + " | " + text(row, R.id.txtTxtStatus));
        }
        save(main, "target/start-main.png");

        main.findViewById(R.id.btnSettings).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        save(Robolectric.buildActivity(SettingsActivity.class, next).setup().get(),
                "target/start-settings.png");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String path) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
