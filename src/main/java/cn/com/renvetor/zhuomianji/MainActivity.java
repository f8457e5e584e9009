/*
 * Screen that starts and stops the RFID scan service and shows what it reports. Pressing the
 * button binds MyService with the mode in the intent extra "0" ("1" from the first radio button,
 * "2" from the second), and pressing it again unbinds. Once connected, the activity installs a
 * callback on the service. Each reported line is wrapped in a Bundle under "data" and posted to
 * uiHandler, which runs on the main thread. There, "uid" lines are checked against uid_list to
 * keep a distinct-tag count, and lines that are not repeats go into a 20-line log.
 */
package cn.com.renvetor.zhuomianji;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * UIDs seen since the last Open; openServices clears it. Entries keep the trailing "\r\n" the
     * callback appends, which does not affect matching because every entry and every lookup
     * carries it.
     */
    ArrayList<String> uid_list = new ArrayList<String>();

    private Button button_open;
    private TextView Tag_textView;
    private TextView Scan_textView;
    private Intent intent;
    private RadioButton Radio_Button1;
    private RadioButton Radio_Button2;

    /**
     * Set in onServiceConnected and kept afterwards; it is used only to reach the service for
     * setCallback.
     */
    private MyService.Binder binder = null;

    /**
     * Only HANDER_MSG_EDIT is acted on in uiHandler; a message with any other arg1 is ignored.
     */
    public final int HANDER_MSG_EDIT = 0;
    public final int HANDER_MSG_BR = 1;
    public final int HANDER_MSG_COM = 2;
    public final int HANDER_MSG_OPEN = 3;
    public final int HANDER_MSG_SCAN = 4;

    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it runs on the main thread and is where service output reaches the views.
     */
    protected Handler uiHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            boolean bFind = false;

            if (msg.arg1 == HANDER_MSG_EDIT) {
                String strmsg = msg.getData().getString("data");

                // Service lines look like "uid: <id>\r\n", so split(" ") gives two parts, "uid:"
                // and "<id>\r\n". An id containing a space gives more parts and is only logged,
                // not counted.
                if(strmsg.startsWith("uid"))
                {
                    String[] uidArray = strmsg.split(" ");
                    if(uidArray.length == 2)
                    {
                        String strUid = uidArray[1];

                        for(int j = 0; j < uid_list.size(); j++)
                        {
                            String strListedUid = uid_list.get(j);
                            if(strListedUid.equals(strUid))
                            {
                                bFind = true;
                                break;
                            }
                        }

                        // A new uid is recorded and the count redrawn. A repeat has set bFind,
                        // which also keeps it out of the log below.
                        if(bFind == false)
                        {
                            uid_list.add(strUid);
                            String strTip = String.format("扫描统计:%d 标签.", uid_list.size());
                            Scan_textView.setText(strTip);
                        }
                    }
                }

                if(bFind == false)
                {
                    // Once more than 20 lines are shown, the log restarts with just this message
                    // instead of growing.
                    if(Tag_textView.getLineCount() > 20)
                    {
                        Tag_textView.setText(strmsg);
                    }
                    else
                    {
                        Tag_textView.append(strmsg);
                    }

                    // Scrolls so the last line sits at the bottom. With 21 lines of 40 px in an
                    // 800 px view, offset is 840 and the view scrolls to y = 40.
                    int offset = Tag_textView.getLineCount() * Tag_textView.getLineHeight();
                    if(offset > Tag_textView.getHeight())
                    {
                        Tag_textView.scrollTo(0,offset-Tag_textView.getHeight());
                    }
                }
            }
            super.handleMessage(msg);
        };
    };

    private void DisplayInfo(String str) {
        Message msg = new Message();
        msg.arg1 = HANDER_MSG_EDIT;
        msg.obj = str + "\r\n";
        uiHandler.sendMessage(msg);
    }

    private void DisplayScanInfo(String str) {
        Message msg = new Message();
        msg.arg1 = HANDER_MSG_SCAN;
        msg.obj = "统计: " + str + "\r\n";
        uiHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy(){
        // Unbound when the screen goes while open, so the service and its callback don't outlive it.
        if (button_open.getText().toString().equals("Close")) {
            unbindService(this);
        }
        super.onDestroy();
        System.out.println("mainActivity destroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setControls();
    }

    /**
     * If the package lookup fails, the title keeps its default and only a stack trace is printed.
     */
    private void setControls() {
        // 获取版本号
        String appName = getString(R.string.app_name);
        String strPackageName = "cn.com.renvetor.zhuomianji";

        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(strPackageName,
                    PackageManager.GET_CONFIGURATIONS);
            String versionName = pinfo.versionName;
            this.setTitle(appName + " V" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // One intent is reused for every Open; openServices overwrites its mode extra each time.
        intent = new Intent(this, MyService.class);

        button_open = findViewById(R.id.button_open);
        button_open.setTextColor(0xff00bfff);
        button_open.setText("Open");
        button_open.setOnClickListener(new ButtonClickEvent());

        Tag_textView = findViewById(R.id.tag_textView);
        Tag_textView.setLines(20);
        Tag_textView.setMaxLines(20);
        Tag_textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        Tag_textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Scan_textView = findViewById(R.id.Scan_TextView);
        Scan_textView.setText("扫描统计:");

        Radio_Button1 = findViewById(R.id.radioButton1);
        Radio_Button1.setOnClickListener(new ButtonClickEvent());
        Radio_Button2 = findViewById(R.id.radioButton2);
        Radio_Button2.setOnClickListener(new ButtonClickEvent());

        // The first radio button is the default, so a plain Open asks the service for mode "1".
        Radio_Button1.setChecked(true);
        Radio_Button2.setChecked(false);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds because MyService.onBind returns its own Binder class within this
        // process.
        binder = (MyService.Binder) service;
        // The service calls this on its scan thread, so the callback only builds a Message and
        // leaves all view changes to uiHandler.
        binder.getService().setCallback(new MyService.Callback() {

            @Override
            public void onDataChange(String data) {
                android.os.Message msg = new android.os.Message();
                Bundle b = new Bundle();// 存放数据
                // This line break is what separates entries when uiHandler appends them to the
                // log.
                b.putString("data", data + "\r\n");
                msg.arg1 = HANDER_MSG_EDIT;
                msg.setData(b);
                uiHandler.sendMessage(msg); // 向Handler发送消息,更新UI
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    /**
     * Resets the count and log, then binds with the mode from the radio buttons. The buttons stay
     * disabled while open, so the mode cannot change under a running scan.
     */
    private void openServices() {
        uid_list.clear();
        Tag_textView.setText("");
        if(Radio_Button1.isChecked())
        {
            // Extra key "0" is the key MyService.onBind reads on a newly created service.
            intent.putExtra("0", "1");
        }
        else
        {
            intent.putExtra("0", "2");
        }

        bindService(intent, this, BIND_AUTO_CREATE);

        button_open.setTextColor(0xffff4444);
        button_open.setText("Close");
        Radio_Button1.setEnabled(false);
        Radio_Button2.setEnabled(false);
    }

    private void closeServices() {
        // When this is the only binding, unbinding lets the system destroy the service, whose
        // onDestroy stops the scan thread and releases the USB connection.
        unbindService(this);

        button_open.setTextColor(0xff00bfff);
        button_open.setText("Open");
        Radio_Button1.setEnabled(true);
        Radio_Button2.setEnabled(true);
    }

    /**
     * Also attached to the radio buttons, but only clicks on button_open do anything; its label
     * decides whether to open or close.
     */
    class ButtonClickEvent implements View.OnClickListener {
        public void onClick(View v) {
            if (v == button_open) {
                String txt = button_open.getText().toString();
                if (txt == "Open") {
                    openServices();
                } else if (txt == "Close") {
                    closeServices();
                }
            }
        }
    }
}
