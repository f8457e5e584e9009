/*
 * Background service that polls a USB RFID reader and reports each step, and the UIDs it reads, as
 * text lines through Callback. onCreate starts ScanTagThread, which idles in 100 ms rounds until
 * data holds a mode, "1" or "2", taken from the bind intent or Binder.setData. The thread then
 * moves through stages kept in its iReval. FindUSB locates the reader and its permission (1 =
 * requested, 2 = granted), the first OperateRFID call for the mode runs setup (3), and later calls
 * read UIDs (4) until a read fails and the reader is dropped. The USB objects are shared fields
 * used by the scan thread and cleared by ExitService, which runs on the scan thread after a setup
 * failure and from onDestroy.
 */
package cn.com.renvetor.zhuomianji;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyService extends Service {
    /**
     * Set by the scan thread as its last act; ExitService polls it to learn that the thread has
     * finished.
     */
    private volatile boolean bExitThread = false;
    /**
     * Mode the scan thread reads each round: "1" selects OperateRFID15693, "2" selects
     * OperateRFID14443a, and anything else keeps the thread idle. The initial "0" is also the
     * extra key onBind reads.
     */
    private volatile String data="0";
    private static final String ACTION_USB_PERMISSION = "cn.com.renvetor.zhuomianji.USB_PERMISSION";
    private PendingIntent mPermissionIntent = null;
    private UsbManager manager = null;
    private UsbDevice mUsbDevice = null;
    private UsbInterface mInterface = null;
    private UsbDeviceConnection mDeviceConnection = null;
    private UsbEndpoint epOut = null;
    private UsbEndpoint epIn  = null;

    /**
     * Called from FindUSB the first time manager is null. The PendingIntent built here is the one
     * passed to requestPermission, and its broadcast reaches mUsbReceiver_Broadcast.
     */
    public void registerBroadcast() {
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver_Broadcast, filter);
    }
    public void unregisterBroadcast() {
        if (mUsbReceiver_Broadcast != null) {
            try{
                unregisterReceiver(mUsbReceiver_Broadcast);
            }catch (IllegalArgumentException e) {
                // ExitService can run twice, once after a setup failure and again from onDestroy,
                // or before FindUSB ever registered the receiver. The "not registered" exception
                // from those cases is swallowed, and any other exception is rethrown.
                if (!e.getMessage().contains("Receiver not registered")) {
                    throw e;
                }
            }
        }
    }

    /**
     * Waits for run() to end before closing the connection. When called from the scan thread
     * itself, the wait runs 10 × 100 ms = 1 s, since bExitThread is set only at the end of run().
     */
    private void ExitService(){

        if(mScanTagThread != null) {
            mScanTagThread.setStopFlag();
            int i = 0;
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (bExitThread) {
                    break;
                }
                i++;
            }while(i < 10 || (Thread.currentThread() != mScanTagThread && mScanTagThread.isAlive()));
        }
        // The wait comes first so that, when called from onDestroy, the scan thread has normally
        // left its loop before its connection is closed.
        if (mDeviceConnection != null) {
            mDeviceConnection.close();
        }
        unregisterBroadcast();
        mPermissionIntent = null;
        // With the fields cleared, a second call finds no connection to close, and a later FindUSB
        // would register the receiver and fetch the manager again.
        manager = null;
        mUsbDevice = null;
        mInterface = null;
        mDeviceConnection = null;
        epOut = null;
        epIn  = null;
    }

    ScanTagThread mScanTagThread;
    @Override
    public void onCreate() {
        super.onCreate();

        bExitThread = false;
        //定义并运行线程
        mScanTagThread = new ScanTagThread();
        mScanTagThread.setRunFlag();
        mScanTagThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ExitService();

        System.out.println("service destroy");
    }

    /**
     * setData writes the volatile data field that the scan thread reads at the start of each
     * round.
     */
    public class Binder extends android.os.Binder {
        public void setData(String data) {
            MyService.this.data = data;
        }
        public MyService getService() {
            return MyService.this;
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // The extra's key is data's current value. On a fresh service that is "0", the same key
        // MainActivity writes the mode under.
        data = intent.getStringExtra(data);
        // A new Binder is made for each call; every one of them reaches this same service.
        return new Binder();
    }



    /**
     * Called from the scan thread. Lines are dropped while no callback is set, e.g. between
     * service creation and onServiceConnected.
     */
    private void ShowDataInfor(String strMsg)
    {
        if (callback != null) {
            callback.onDataChange(strMsg);
        }
    }


    // 定义回调接口
    public interface Callback {
        void onDataChange(String data);
    }

    /**
     * Holds a single listener; setCallback replaces any earlier one.
     */
    private Callback callback = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    // 设置回调接口
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    // 获取回调接口
    public Callback getCallback() {
        return callback;
    }

    private final BroadcastReceiver mUsbReceiver_Broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
                        if (device != null) {
                            Toast.makeText(MyService.this.getApplicationContext(), "permission denied for device ", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MyService.this.getApplicationContext(), "permission denied for device ", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };




    /**
     * Returns 2 when the reader is known and permitted, 1 when permission was just requested, and
     * 0 otherwise. bPer true means a request was already made, so a still-missing permission
     * yields 0 and the thread polls again instead of asking twice.
     */
    private int FindUSB(boolean bPer) {
        int iUsb = 0;

        if (manager == null) {
            registerBroadcast();
            manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        }
        boolean bFindDevice = false;
        // Only the first device with matching vendor and product ids is kept, and it is reused
        // until ExitService or a failed read clears it.
        if (mUsbDevice == null && manager != null) {
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                if ((device.getVendorId() == 0x0505) && (device.getProductId() == 0x5050))
                {
                    mUsbDevice = device;
                    break;
                }
            }
            // Set even when nothing matched. While the reader is absent, each 100 ms round
            // searches again and sends the not-found line again.
            bFindDevice = true;
        }

        if(mUsbDevice != null) {
            if (manager.hasPermission(mUsbDevice)) {
                iUsb = 2;
            } else {
                if(!bPer)
                {
                    manager.requestPermission(mUsbDevice, mPermissionIntent);
                    iUsb = 1;
                }
            }
        }
        else{
            if((bFindDevice) && (manager != null))
            {
                ShowDataInfor("通过USB没有找到RFID设备." );
            }
        }

        return iUsb;
    }

    /**
     * Returns true when the reader has a claimed connection with both an OUT and an IN endpoint.
     * Once both endpoints are set, the existing connection is reused without touching the device.
     */
    private boolean OperateUSB(){

        boolean bOpenUsb = false;

        if(this.mUsbDevice != null){
            if(!manager.hasPermission(this.mUsbDevice)){
                manager.requestPermission(this.mUsbDevice, mPermissionIntent);
                ShowDataInfor("not permission denied for device.......");
            }
            else{

                if((this.epOut == null) || (this.epIn == null)) {

                    UsbDeviceConnection conn = manager.openDevice(this.mUsbDevice);

                    if (conn != null) {
                        if (this.mUsbDevice.getInterfaceCount() >= 1) {
                            this.mInterface = this.mUsbDevice.getInterface(0);

                            if (this.mInterface != null) {

                                // Passing true lets Android detach a kernel driver bound to
                                // interface 0 so the claim can succeed.
                                if (conn.claimInterface(this.mInterface, true)) {

                                    this.mDeviceConnection = conn;

                                    if (this.mInterface != null) {
                                        // Bulk and interrupt endpoints both qualify. If several
                                        // exist in one direction, the last one listed is kept.
                                        for (int i = 0; i < this.mInterface.getEndpointCount(); i++) {
                                            UsbEndpoint ep = this.mInterface.getEndpoint(i);
                                            switch (ep.getType()) {
                                                case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                                                    break;
                                                case UsbConstants.USB_ENDPOINT_XFER_BULK:
                                                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                                        this.epOut = ep;
                                                    }
                                                    else {
                                                        this.epIn = ep;
                                                    }
                                                    break;
                                                case UsbConstants.USB_ENDPOINT_XFER_INT:
                                                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                                        this.epOut = ep;
                                                    }
                                                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                                                        this.epIn = ep;
                                                    }
                                                    break;
                                                case UsbConstants.USB_ENDPOINT_XFER_ISOC:
                                                    break;
                                            }
                                        }


                                        if ((this.epOut != null) && (this.epIn != null)) {
                                            bOpenUsb = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Without an interface, a claim or both endpoints the connection is closed,
                        // and the next call opens the device again.
                        if (!bOpenUsb) {
                            conn.close();
                        }
                    }
                }
                else{
                    bOpenUsb = true;
                }
                if(!bOpenUsb){
                    ShowDataInfor("open device failed.......");
                }
            }
        }

        return bOpenUsb;
    }

    /**
     * Setup mode runs config, version and RF reset in that order with a 500 ms pause after each,
     * and returns 3 only if all succeed. Read mode does one inventory and returns 4, or 0 when no
     * valid reply comes. A return of 0 sends the thread back to FindUSB.
     */
    private int OperateRFID15693(boolean bReadUid){

        int iReval = 0;

        if(!bReadUid) {
            ShowDataInfor("准备启动设备.");
        }

        hfReader reader = new hfReader();

        // If OperateUSB fails, 0 is returned and only OperateUSB's own message is reported.
        if(OperateUSB() != false){

            if(!bReadUid) {
                ShowDataInfor("打开读写设备成功.");
                boolean scanTagFlag = false;

                int iRet = reader.hfReaderConfigIso15693(this.mDeviceConnection, this.epOut, this.epIn);
                if (iRet != 0) {
                    ShowDataInfor("配置读写器失败.");
                    // Runs on the scan thread: it stops the loop, waits 1 s and releases the USB
                    // objects, so 0 is returned and the thread then ends.
                    ExitService();
                } else {
                    ShowDataInfor("打开配置读写器成功.");
                    scanTagFlag = true;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (scanTagFlag) {
                    // 获取版本信息
                    scanTagFlag = false;
                    String[] strVersion = new String[1];
                    iRet = reader.hfReaderGetVersion(strVersion, this.mDeviceConnection, this.epOut, this.epIn, null, null);
                    if (iRet == 0) {
                        ShowDataInfor("版本信息:" + strVersion[0] + ".");
                        scanTagFlag = true;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ShowDataInfor("获取版本信息失败.");
                        ExitService();
                    }
                }

                if (scanTagFlag) {
                    //射频控制复位
                    iRet = reader.hfReaderCtrlRfReset(this.mDeviceConnection, this.epOut, this.epIn);
                    if (iRet == 0) {
                        ShowDataInfor("射频控制复位成功.");
                        scanTagFlag = true;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ShowDataInfor("射频控制复位失败.");

                        ExitService();
                    }
                }
                // 3 is returned only when all three steps passed; any failure leaves scanTagFlag
                // false and iReval 0.
                if (scanTagFlag) {
                    iReval = 3;
                }
            } else {
                ArrayList<String> list = new ArrayList<String>();
                // Uses the connection and endpoints that OperateUSB kept from setup.
                int iRet = reader.iso15693GetUid(this.mDeviceConnection , this.epOut,  this.epIn, reader.HFREADER_READ_UID_NORMAL, list);
                if (iRet == 0) {
                    for (int i = 0; i < list.size(); i++) {
                        String strUid = list.get(i);
                        ShowDataInfor("uid: " + strUid);
                    }
                    try {
                        // This 200 ms pause plus the thread's 100 ms sleep puts at least 300 ms
                        // between inventories.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a negative result counts as failure. A positive non-zero result still
                // returns 4, so the reader is kept, and no UIDs are reported.
                iReval = (iRet < 0) ? 0 : 4;
            }
        }
        return iReval;
    }

    /**
     * Same flow and return codes as OperateRFID15693, using hfReaderConfigIso14443a for setup and
     * iso14443aGetUid for reads.
     */
    private int OperateRFID14443a(boolean bReadUid){

        int iReval = 0;

        if(!bReadUid) {
            ShowDataInfor("准备启动设备.");
        }

        hfReader reader = new hfReader();

        if(OperateUSB() != false){

            if(!bReadUid) {
                ShowDataInfor("打开读写设备成功.");
                boolean scanTagFlag = false;

                int iRet = reader.hfReaderConfigIso14443a(this.mDeviceConnection, this.epOut, this.epIn);
                if (iRet != 0) {
                    ShowDataInfor("配置读写器失败.");
                    // As in OperateRFID15693, this runs on the scan thread and ends the scan loop.
                    ExitService();
                } else {
                    ShowDataInfor("打开配置读写器成功.");
                    scanTagFlag = true;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (scanTagFlag) {
                    // 获取版本信息
                    scanTagFlag = false;

                    String[] strVersion = new String[1];
                    iRet = reader.hfReaderGetVersion(strVersion, this.mDeviceConnection, this.epOut, this.epIn, null, null);
                    if (iRet == 0) {
                        ShowDataInfor("版本信息:" + strVersion[0] + ".");
                        scanTagFlag = true;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ShowDataInfor("获取版本信息失败.");
                        ExitService();
                    }
                }

                if (scanTagFlag) {
                    //射频控制复位
                    iRet = reader.hfReaderCtrlRfReset(this.mDeviceConnection, this.epOut, this.epIn);
                    if (iRet == 0) {
                        ShowDataInfor("射频控制复位成功.");
                        scanTagFlag = true;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ShowDataInfor("射频控制复位失败.");
                        ExitService();
                    }
                }
                if (scanTagFlag) {
                    iReval = 3;
                }
            }else{
                ArrayList<String> list = new ArrayList<String>();
                // Uses the connection and endpoints kept from setup.
                int iRet = reader.iso14443aGetUid(this.mDeviceConnection , this.epOut,  this.epIn, reader.HFREADER_READ_UID_NORMAL, list);
                if (iRet == 0) {
                    for (int i = 0; i < list.size(); i++) {
                        String strUid = list.get(i);
                        ShowDataInfor("uid: " + strUid);
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only a negative result drops the reader in run(); any other result keeps
                // reading.
                iReval = (iRet < 0) ? 0 : 4;
            }
        }
        return iReval;
    }

    /////////////////////////////////////////////////////////////////////////
    //定义一个线程
    private class ScanTagThread extends Thread {
        /**
         * Cleared by setStopFlag; volatile so the loop sees the change made on another thread.
         */
        public volatile boolean scan_running = true;
        /**
         * False means the next OperateRFID call runs setup; true means it reads UIDs.
         */
        public boolean bRead_uid = false;
        /**
         * Set once FindUSB has requested permission and never cleared here, so the thread asks at
         * most once and afterwards only polls hasPermission.
         */
        public boolean bRead_per = false;

        @Override
        public void run() {
            super.run();
            int iReval = 0;
            String strSetupMode = null;

            while(scan_running)
            {
                if(data.equals("1") || data.equals("2")){
                    // Stages 0 and 1 search for the reader and wait for permission; from 2 on, the
                    // reader is driven. E.g. the first round gets 1 from FindUSB, a later round
                    // gets 2 after the user allows access, and the round after that runs setup.
                    if(iReval < 2){
                        iReval = FindUSB(bRead_per);
                        if(iReval == 1){
                            bRead_per = true;
                        }
                        else if(iReval == 2) {
                            bRead_uid = false;
                        }
                    }
                    else{
                        String strMode = data;
                        // A mode changed through setData reruns setup for the new protocol.
                        if(!strMode.equals(strSetupMode)) {
                            bRead_uid = false;
                        }
                        if(strMode.equals("1")) {
                            iReval = OperateRFID15693(bRead_uid);
                        }
                        else if(strMode.equals("2")) {
                            iReval = OperateRFID14443a(bRead_uid);
                        }

                        // After setup the mode is remembered, so later rounds read UIDs, return 4
                        // and stay in this branch. A setup that returns 0 drops nothing: iReval 0
                        // sends the next round to FindUSB, which keeps mUsbDevice.
                        if(iReval == 3){
                            bRead_uid = true;
                            strSetupMode = strMode;
                        }
                        else if(iReval == 0 && bRead_uid) {
                            // The reader no longer answers: it is dropped, so FindUSB looks for it
                            // again and setup reruns.
                            mDeviceConnection.close();
                            mUsbDevice = null;
                            epOut = null;
                            epIn = null;
                        }
                    }
                }

                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Reported once the loop ends, followed by a short pause before bExitThread lets
            // ExitService stop waiting.
            ShowDataInfor("停止扫描.");

            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            bExitThread = true;
        }

        public void setRunFlag() {
            scan_running = true;
        }
        /**
         * Called by ExitService, either from onDestroy or from the scan thread itself after a
         * setup failure.
         */
        public synchronized void setStopFlag() {
            scan_running = false;
            notify();
        }
    }
}
