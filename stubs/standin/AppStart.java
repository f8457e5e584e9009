/*
 * The start under Robolectric, the host: it does Android's part and no more. It plugs in the
 * reader stand-in with the tags given, launches MainActivity, taps the radio and Open as a user
 * does, runs the main looper a few seconds, prints the title, the log and the count, taps Close and
 * prints the log's last line.
 *
 *   mvn -B test -Dtest=AppStart -Dtags=E0040100AABBCCDD,04A1B2C3 -Dmode=15693|14443a [-Dreader=detached]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import cn.com.renvetor.zhuomianji.MainActivity;
import cn.com.renvetor.zhuomianji.R;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        if (!"detached".equals(System.getProperty("reader"))) {
            UsbHfReader reader = UsbHfReader.attach(true);
            for (String uid : System.getProperty("tags", "").split(",")) {
                if (!uid.isEmpty()) {
                    reader.putTag(uid);
                }
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean iso14443a = "14443a".equalsIgnoreCase(System.getProperty("mode"));
        activity.findViewById(iso14443a ? R.id.radioButton2 : R.id.radioButton1).performClick();
        activity.findViewById(R.id.button_open).performClick();
        runUntil(() -> false, 4000);

        TextView log = activity.findViewById(R.id.tag_textView);
        System.out.println(activity.getTitle());
        System.out.print(log.getText());
        System.out.println(((TextView) activity.findViewById(R.id.Scan_TextView)).getText());

        activity.findViewById(R.id.button_open).performClick();
        runUntil(() -> false, 500);
        String[] lines = log.getText().toString().split("\r\n");
        System.out.println(lines[lines.length - 1]);
    }

    /**
     * Runs the main looper, as Android's runs while the scan thread works, until done or ms have
     * passed; tells whether done.
     */
    public static boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }
}
