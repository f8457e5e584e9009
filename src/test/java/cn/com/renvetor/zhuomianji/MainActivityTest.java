/*
 * Drives MainActivity under Robolectric as a user would, tapping the protocol radios and the
 * Open/Close button, then checks the log TextView and the count line while MyService scans. A
 * UsbHfReader, plugged in before the tap or not at all, decides what the scan finds. The scan runs
 * on its own thread, so each check pumps the main looper through AppStart.runUntil until the text
 * appears or a timeout passes. closeIfOpen taps Close after each test so that no scan thread
 * outlives it.
 */
package cn.com.renvetor.zhuomianji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import standin.AppStart;
import standin.UsbHfReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The lines logged on a successful open before any UID, each ended by \r\n; the version line
     * carries the same fields as HfReaderTest's version check.
     */
    private static final String SETUP_LINES = "准备启动设备.\r\n打开读写设备成功.\r\n打开配置读写器成功.\r\n"
            + "版本信息: 产品型号48465244, 软件版本56312E30,硬件版本48572D312E30.\r\n射频控制复位成功.\r\n";
    private static final String NOT_FOUND = "通过USB没有找到RFID设备.";

    private MainActivity activity;
    private Button open;
    private TextView log;
    private TextView count;
    private RadioButton iso15693;
    private RadioButton iso14443a;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open = activity.findViewById(R.id.button_open);
        log = activity.findViewById(R.id.tag_textView);
        count = activity.findViewById(R.id.Scan_TextView);
        iso15693 = activity.findViewById(R.id.radioButton1);
        iso14443a = activity.findViewById(R.id.radioButton2);
    }

    @After
    public void closeIfOpen() {
        // Taps Close while a scan still runs, then pumps the looper for 200 ms, so the next test
        // starts with no scan running.
        if (open.getText().toString().equals("Close")) {
            open.performClick();
            AppStart.runUntil(() -> false, 200);
        }
    }

    /**
     * Pumps the looper until the log contains text, giving up after 8 seconds; false means the
     * text never appeared.
     */
    private boolean logShows(String text) {
        return AppStart.runUntil(() -> log.getText().toString().contains(text), 8000);
    }

    /**
     * Reads MainActivity's private binder field to reach the running MyService.
     */
    private MyService.Binder binder() throws Exception {
        Field field = MainActivity.class.getDeclaredField("binder");
        field.setAccessible(true);
        return (MyService.Binder) field.get(activity);
    }

    @Test
    public void launchShowsTitleOpenButtonWhiteLogCountAndIso15693Checked() {
        assertEquals(activity.getString(R.string.app_name) + " V1.0", activity.getTitle().toString());
        assertEquals("Open", open.getText().toString());
        assertEquals(20, log.getMaxLines());
        assertEquals(Color.WHITE, ((ColorDrawable) log.getBackground()).getColor());
        assertEquals("扫描统计:", count.getText().toString());
        assertTrue(iso15693.isChecked());
        assertFalse(iso14443a.isChecked());
    }

    @Test
    public void iso15693ScanLogsSetupThenEachTagOnceAndCountsNewOnes() {
        UsbHfReader reader = UsbHfReader.attach(true);
        reader.putTag("E0040100AABBCCDD");
        reader.putTag("E0040100AABBCCEE");
        open.performClick();

        // Tags are reported in the order they were put in, so once EE shows, both tags have been
        // logged.
        assertTrue(logShows("uid: E0040100AABBCCEE"));
        // Further polls in these 700 ms would add repeat lines, so the exact text below shows that
        // each UID is logged only once.
        AppStart.runUntil(() -> false, 700);
        assertEquals(SETUP_LINES + "uid: E0040100AABBCCDD\r\nuid: E0040100AABBCCEE\r\n", log.getText().toString());
        assertEquals("扫描统计:2 标签.", count.getText().toString());

        // A tag added while the scan runs is logged and counted as the third.
        reader.putTag("E0040100AABBCCFF");
        assertTrue(logShows("uid: E0040100AABBCCFF"));
        assertEquals("扫描统计:3 标签.", count.getText().toString());
    }

    @Test
    public void iso14443aScanLogsTheFirstFourUidBytes() {
        // Fourteen hex digits make a 7-byte ISO 14443A UID, and only its first four bytes reach
        // the log.
        UsbHfReader.attach(true).putTag("04A1B2C3D4E5F6");
        iso14443a.performClick();
        open.performClick();

        assertTrue(logShows("uid: 04A1B2C3\r\n"));
        assertTrue(log.getText().toString().startsWith(SETUP_LINES));
        assertEquals("扫描统计:1 标签.", count.getText().toString());
    }

    @Test
    public void radiosAreExclusiveAndDisabledWhileOpen() {
        iso14443a.performClick();
        assertTrue(iso14443a.isChecked());
        assertFalse(iso15693.isChecked());

        // Open disables both radios until Close.
        open.performClick();
        assertFalse(iso15693.isEnabled());
        assertFalse(iso14443a.isEnabled());

        open.performClick();
        assertTrue(iso15693.isEnabled());
        assertTrue(iso14443a.isEnabled());
    }

    @Test
    public void closeStopsTheScanAndASecondOpenCountsFromZero() {
        UsbHfReader.attach(true).putTag("E0040100AABBCCDD");
        open.performClick();
        assertTrue(logShows("uid: E0040100AABBCCDD"));

        // A second tap closes: the log gains the stop line and the button reads Open again.
        open.performClick();
        assertTrue(logShows("停止扫描."));
        assertEquals("Open", open.getText().toString());

        // Reopening restarts the log, which begins again with the setup lines, and the count,
        // which shows 1 even though the same UID was counted before.
        open.performClick();
        assertTrue(logShows("uid: E0040100AABBCCDD"));
        assertTrue(log.getText().toString().startsWith(SETUP_LINES));
        assertEquals("扫描统计:1 标签.", count.getText().toString());
    }

    @Test
    public void noReaderLogsNotFoundOnEveryPollAndCloseStillWorks() {
        open.performClick();
        // With no reader attached every poll logs the not-found line; more than three pieces after
        // splitting on it means at least three occurrences.
        assertTrue(AppStart.runUntil(() -> log.getText().toString().split(NOT_FOUND).length > 3, 3000));

        open.performClick();
        assertTrue(logShows("停止扫描."));
        assertEquals("Open", open.getText().toString());
    }

    @Test
    public void closingDuringSetupWaitsForTheScanThreadToEnd() throws Exception {
        UsbHfReader.attach(true);
        open.performClick();
        // Waits only for the first setup line, so Close comes while setup is still going.
        assertTrue(logShows("打开读写设备成功."));
        Thread scan = binder().getService().mScanTagThread;

        open.performClick();
        // The supplier is true at once, so this pumps the looper for one 20 ms step; join then
        // waits up to 50 ms for the thread to end.
        AppStart.runUntil(() -> true, 1000);
        scan.join(50);
        assertFalse(scan.isAlive());
    }

    @Test
    public void aReaderUnpluggedWhileReadingIsFoundAgainWhenPluggedBackIn() {
        UsbHfReader reader = UsbHfReader.attach(true);
        reader.putTag("E0040100AABBCCDD");
        open.performClick();
        assertTrue(logShows("uid: E0040100AABBCCDD"));

        // Unplugging removes the device and makes transfers fail, so the scan logs not found; the
        // newly attached reader is then found without another tap on Open.
        reader.detach();
        assertTrue(logShows(NOT_FOUND));
        UsbHfReader.attach(true).putTag("E0040100AABBCCEE");
        assertTrue(logShows("uid: E0040100AABBCCEE"));
    }

    @Test
    public void aReaderNotYetPermittedIsSetUpOncePermissionIsGranted() {
        // Plugged in without permission, the reader is not set up, and the log stays empty for 800
        // ms.
        UsbHfReader reader = UsbHfReader.attach(false);
        reader.putTag("E0040100AABBCCDD");
        open.performClick();
        AppStart.runUntil(() -> false, 800);
        assertEquals("", log.getText().toString());

        // Once permission is granted, the scan sets the reader up and logs the setup lines before
        // the UID.
        reader.permit();
        assertTrue(logShows("uid: E0040100AABBCCDD"));
        assertTrue(log.getText().toString().startsWith(SETUP_LINES));
    }

    @Test
    public void setDataSwitchesTheInventoryOfTheRunningScan() throws Exception {
        UsbHfReader reader = UsbHfReader.attach(true);
        reader.putTag("E0040100AABBCCDD");
        // Eight hex digits make an ISO 14443A tag, which the ISO 15693 inventory does not report.
        reader.putTag("04A1B2C3");
        open.performClick();
        assertTrue(logShows("uid: E0040100AABBCCDD"));
        assertFalse(log.getText().toString().contains("uid: 04A1B2C3"));

        // setData with "2" switches the running scan to the ISO 14443A inventory without
        // reopening.
        binder().setData("2");
        assertTrue(logShows("uid: 04A1B2C3"));
    }

    @Test
    public void eachUidIsCountedOnceAndTheLogRestartsPastTwentyLines() {
        // Builds the service directly and hands its binder to the activity, so the callback lines
        // reach the log with no reader and no scan.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        activity.onServiceConnected(null, service.get().onBind(new Intent().putExtra("0", "0")));
        MyService.Callback callback = service.get().getCallback();
        try {
            // All five lines are logged, but the count stays 2: each UID is counted once, and the
            // lines that are not UIDs are not counted.
            callback.onDataChange("uid: E0040100AABBCCDD");
            callback.onDataChange("uid: E0040100AABBCCDD");
            callback.onDataChange("uid: E0040100AABBCCEE");
            callback.onDataChange("uid: not a uid");
            callback.onDataChange("uid: not a uid");
            // Pumps the looper so the updates reach the views.
            AppStart.runUntil(() -> false, 50);
            assertEquals("扫描统计:2 标签.", count.getText().toString());
            assertEquals("uid: E0040100AABBCCDD\r\nuid: E0040100AABBCCEE\r\nuid: not a uid\r\nuid: not a uid\r\n",
                    log.getText().toString());

            for (int i = 5; i <= 20; i++) {
                callback.onDataChange("line " + i);
            }
            AppStart.runUntil(() -> false, 50);
            assertEquals(21, log.getLineCount());
            // The 21st line clears the log, which starts over with that line alone.
            callback.onDataChange("line 21");
            AppStart.runUntil(() -> false, 50);
            assertEquals("line 21\r\n", log.getText().toString());
        } finally {
            // Destroys the service even when an assertion fails.
            service.destroy();
        }
    }
}
