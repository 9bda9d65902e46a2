package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;

import java.util.Arrays;

public class UsbReceiver extends BroadcastReceiver {
    private Handler mHandler = new Handler();    //수신 결과를 리스너에 전달하기 위한 Handler
    private Context mContext;                    //생성자를 통해 전달받은 Context 객체
    private ReaderReceiveEventListener readerReceiveEventListener;
    private FTDriver mSerial;
    private byte[] receivedPacket;                //Serial을 통해 전달 받은 Data에 대한 데이터 셋
    private int requestTimeout = 20000;
    private long requestExpireTime = 0;
    private volatile boolean timeoutCheckYn = false;
    public boolean mStop = false;
    private boolean mRunningMainLoop = false;
    private int mTextFontSize = 12;
    private Typeface mTextTypeface = Typeface.MONOSPACE; //MONOSPACE 타입으로 생성 된 Typeface 인스턴스 할당
    private int mDisplayType = 0;
    private int mBaudrate=115200;                //Baudrate 설정
    private int mDataBits=8;
    private int mParity=0;
    private int mStopBits=0;
    private int mFlowControl=0;
    private int mBreak=0;
    private final Handler debounceHandler = new Handler();
    private Runnable detachRunnable;
    private final int delayMillSecond = 3000;



    /**
     * Context 와 FTDriver 를 설정하고, 리더기 타임아웃 설정값을 읽는다.
     * @param ctx - Context
     * @param serial - FTDriver 인스턴스
     */
    public UsbReceiver(Context ctx, FTDriver serial) {
        this.mContext = ctx.getApplicationContext();
        this.mSerial = serial;
        // reader_timeout is stored in seconds as a string, so the default "20" becomes 20000 ms. A
        // non-numeric value makes parseInt throw here.
        this.requestTimeout = Integer.parseInt(SharedPrefManager.getInstance(this.mContext).GetString("ConfigInfo", "reader_timeout", "20")) * 1000;
    }

    /**
     * 시리얼 데이터 수신을 위해 콜백 리스너를 설정한다.
     * @param readerReceiveEventListener 콜백 리스너 인터페이스
     */
    public void SetReaderReceiveEventListener(ReaderReceiveEventListener readerReceiveEventListener){
        this.readerReceiveEventListener = readerReceiveEventListener;
    }

    public void clearReaderReceiveEventListener() {
        this.readerReceiveEventListener = null;
    }

    /**
     * Serial 과 연결설정하는 메소드
     * @return 연결에 대한 성공여부 반환
     */
    public boolean OpenUsbSerial(){
//(1) 인스턴스 변수 mSerial 정보를 확인해서 Serial 연결설정 되었는지 확인
        LogcatManager.ShowLogcat(Log.DEBUG, "[UsbReceiver] openUsbSerial Check isConnected");
        if (!mSerial.isConnected()) {
            mBaudrate = 115200;
            if (!mSerial.OpenUsb(mBaudrate)) {
                LogcatManager.ShowLogcat(Log.DEBUG, "[UsbReceiver] OpenUsbSerial 리더기 연결 실패");
                Toast.makeText(this.mContext, "리더기 연결 실패", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                LogcatManager.ShowLogcat(Log.DEBUG, "[UsbReceiver] openUsbSerial 리더기 연결 성공");
            }
        } else {
            LogcatManager.ShowLogcat(Log.DEBUG, "[UsbReceiver] openUsbSerial isConnected TRUE");
        }
        return true;
    }

    /**
     * Serial 과 연결을 끊는 메소드
     */
    public void CloseUsbSerial() {
        LogcatManager.ShowLogcat(Log.DEBUG, "[UsbReceiver] CloseUsbSerial");
        mStop = true;
        mSerial.CloseUsb();
    }

    /**
     * Usb 장치가 시리얼과 연결되어 있는지 상태 여부를 구하는 메소드
     * @return 연결 여부
     */
    public boolean CheckConnected(){
        return this.mSerial.isConnected();
    }

    /**
     * Serial 데이터 전송 메소드
     * @param Data - Type : byte[]
     * Serial 데이터 전송 메소드
     * 파라미터로 전달받은 데이터를 전송한다.
     */
    public void WriteDataToSerial(byte[] Data){
        if(this.mSerial.isConnected()){
            // The deadline is set before the write, so the timeout covers both sending the request
            // and waiting for the whole reply, and before the flag, so the receive thread never
            // checks an old deadline.
            this.requestExpireTime = this.requestTimeout + System.currentTimeMillis();
            this.timeoutCheckYn = true;
            this.mSerial.write(Data,Data.length);
        } else {
            Toast.makeText(this.mContext,"시큐어 리더기를 연결하여 주십시오.",Toast.LENGTH_SHORT).show();
            if(this.readerReceiveEventListener != null) {
                this.readerReceiveEventListener.OnError("connect", "시큐어 리더기를 연결하여 주십시오.");
            }
        }
    }

    /**
     * Serial 데이터 전송 메소드
     * @param Data - Type : byte[]
     * Serial 데이터 전송 메소드
     * 파라미터로 전달받은 데이터를 전송한다.
     */
    public void WriteDataToSerialNoTimeout(byte[] Data){
        if(this.mSerial.isConnected()){
            this.timeoutCheckYn = false;
            // With timeoutCheckYn false the receive loop never compares against this deadline.
            // Integer.MAX_VALUE ms is about 24.8 days ahead.
            this.requestExpireTime = System.currentTimeMillis()+Integer.MAX_VALUE;
            this.mSerial.write(Data,Data.length);
        } else {
            Toast.makeText(this.mContext,"시큐어 리더기를 연결하여 주십시오.",Toast.LENGTH_SHORT).show();
            if(this.readerReceiveEventListener != null) {
                this.readerReceiveEventListener.OnError("connect", "시큐어 리더기를 연결하여 주십시오.");
            }
        }
    }

//Serial 로 부터 Data 를 수신하기 위한 스레드를 시작한다.
    public void Mainloop()
    {
        // Both flags are reset before the thread starts. Otherwise the new loop could see a stale
        // mStop and exit right away.
        mStop = false; //종료 조건 false
        mRunningMainLoop = true;
        LogcatManager.ShowLogcat(Log.DEBUG, "Serial RECV Thread start : ");
//Loop 는 Runnable이라는 인터페이스를 상속받아 구현한 인스턴스 변수인 mLoop 를 실행한다.
        Thread recvSerial = new Thread(mLoop);
        recvSerial.start();
    }


    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // No detach is pending, so this is a fresh plug-in with nothing to cancel.
            if (detachRunnable == null) {
                Toast.makeText(mContext, "케이블 연결됨", Toast.LENGTH_SHORT).show();
                Log.d("VPOS", "------------------케이블 연결됨~~~~~~~~~~~~~~~~~~~~~~~~");
                return;
            }

            // The cable came back within delayMillSecond, so the pending close is cancelled and
            // the port stays open. A request in flight may have lost bytes, so a running loop's
            // listener is told to retry.
            debounceHandler.removeCallbacks(detachRunnable);
            detachRunnable = null;
            Log.d("VPOS", "케이블 재연결 감지. 연결 해제 로직을 취소합니다.");
            if (mRunningMainLoop && readerReceiveEventListener != null) {
                readerReceiveEventListener.OnError("connect", "리더기 요청 실패, 재시도 요망");
            }

        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
// UI 및 연결 해제 로직을 즉시 실행하지 않고, 3초 후에 실행되도록 예약합니다.

            // 1. 이미 연결 해제 예약이 되어 있다면, 이는 중복 신호이므로 무시합니다.
            if (detachRunnable != null) {
                Log.d("VPOS", "케이블 제거 감지가 이미 진행 중입니다. 중복된 요청을 무시합니다.");
                return;
            }

            Log.d("VPOS", "케이블 제거 감지됨. " + delayMillSecond + " 후 연결 종료 로직 실행 예정.");
            Toast.makeText(mContext, "케이블 연결 불안정 감지...", Toast.LENGTH_SHORT).show();

            // 2. 실제 실행될 작업을 Runnable로 정의합니다.
            detachRunnable = new Runnable() {
                @Override
                public void run() {
                    // 연결 해제 처리
                    if (mRunningMainLoop && readerReceiveEventListener != null) {
                        readerReceiveEventListener.OnError("connect", "리더기 연결 끊김 리더기 확인 요망");
                    }
                    mStop = true;
                    // The runnable reads the detach intent from the enclosing call, so it acts on
                    // the device that was actually removed.
                    mSerial.usbDetached(intent);
                    mSerial.CloseUsb();
                    // Clearing this lets the next detach schedule again and the next attach count
                    // as a fresh connection.
                    detachRunnable = null; // 작업 완료 후 객체 초기화
                    Toast.makeText(mContext, "케이블 제거", Toast.LENGTH_SHORT).show();
                    Log.d("VPOS", "케이블 제거~~~~~~~~~~~~~~~~~~~~~~~~");
                }
            };

            // 3. Handler를 사용하여 3초 후에 해당 작업을 실행하도록 예약합니다.
            debounceHandler.postDelayed(detachRunnable, delayMillSecond);
        } else if ("com.zallezo.appvpos.USB_PERMISSION".equals(action)) {        //Grant USB 권한 설정
            Log.d("VPOS", "Call ACTION_USB_PERMISSION");

            Boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);            //USB 연결시, 권한 설정 유무 확인(시스템으로 부터)
            if(granted){
                Log.d("VPOS", "USB 권한이 부여되었습니다.");
                // Guards the open so two permission broadcasts cannot both call OpenUsb on a port
                // that is not yet connected.
                synchronized(this) {    //동기화 처리가 되도록 synchronized 적용된 코드 블럭 작성
                    if (!this.mSerial.isConnected()) {    //Serial 객체가 연결되지 않은 경우 OpenUsb 함수 호출을 통해 Serial 연결을 시도한다.
                        mBaudrate = 115200;
                        this.mSerial.OpenUsb(mBaudrate);
                    }
                }
                // mRunningMainLoop keeps a second receive thread from starting and reading the
                // same port.
                if (!this.mRunningMainLoop) {//Serial 수신을 위한 main 스레드가 실행되지 않은 경우 해당 스레드가 실행되도록 Mainloop() 함수 호출한다.
                    Mainloop();
                }
            }
            else {
                Log.d("VPOS", "USB 권한이 거부되었습니다.");
                Toast.makeText(mContext, "USB 장치 권한이 거부되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //Serial 로 부터 Data 를 수신하기 위한 Loop 이며, 중지조건이 되기전 까지는 Loop 가 계속된다.
    private Runnable mLoop = new Runnable()
    {
        public void run()
        {
            int i=0;
            int len;
            int state = 0;
            int lengthOfResponse = 0, count = 0;
            byte[] usbdata = new byte[1];
            byte[] readBuffer = new byte[1024];

            do {
                // The deadline is checked on every pass, so the loop cannot stop sooner than one
                // read call returns.
                if(timeoutCheckYn) {
                    if(System.currentTimeMillis() >= requestExpireTime){
                        AppLogManager.LogWrite(mContext, this.getClass().getSimpleName(), "USB RECV TIMEOUT");
                        mStop = true; //종료 조건 true
                        timeoutCheckYn = false;
                        mRunningMainLoop = false;
                        // The error goes through mHandler so the listener runs on the handler's
                        // thread, not on the reader thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(readerReceiveEventListener != null) {
                                    readerReceiveEventListener.OnError("device_timeout", "리더기 데이터 수신 타임아웃");
                                }
                            }
                        });

                        return;
                    }
                }
//len : usbdata 에 저장된 수신 데이터의 길이를 나타냄.(매개변수로 주소값을 전달 받음.)
                len=mSerial.read(usbdata);

                for(i=0;i<len;i++) {
                    readBuffer[count] = usbdata[i];
                    count++;
                    // A frame starts with STX 0x02. Until one arrives, state stays 0 and every
                    // byte goes to the reset branch below.
                    if(usbdata[i]==0x02 && state == 0) { // STX 수신시
                        LogcatManager.ShowLogcat(Log.DEBUG, "Device STX Receved, STX_Flag = TRUE Set");
                        state = 1;
                        lengthOfResponse = 0;
                    } else if(count > 0 && state != 1) { // unrecv stx and start
                        count = 0;
                        lengthOfResponse = 0;
                        Arrays.fill(readBuffer, (byte) 0);
                        LogcatManager.ShowLogcat(Log.DEBUG, "Device TX_ERR " + FTDriverUtil.byteArrayToHexString(usbdata));
                        continue;
                    }

                    if(0==lengthOfResponse)
                    {
//서명 응답(0x32 0xB1)은 길이 6으로 처리한다.
                        if( (count==3) && (readBuffer[1]=='2') && (readBuffer[2]==(byte)0xb1) ){
                            LogcatManager.ShowLogcat(Log.DEBUG, "Device Received Sign Real Response");
                            lengthOfResponse=6;
                        }
                        else if(count==3) {
//3바이트 수신 시 길이 필드로 응답 길이를 계산
                            lengthOfResponse=(readBuffer[1]<<8)|((readBuffer[2]&0xFF));
                            lengthOfResponse = lengthOfResponse+4;//check Sum, ETX 를 포함한 Response 길이를 저장 !!!

                            LogcatManager.ShowLogcat(Log.DEBUG, "Device Received RESP Len = ["+lengthOfResponse+"]");

                            // A frame longer than readBuffer's 1024 bytes would index past the
                            // end, so the frame is dropped and the search for STX starts again.
                            if (lengthOfResponse < 4 || lengthOfResponse > readBuffer.length) {
                                LogcatManager.ShowLogcat(Log.DEBUG, "Device RESP Len out of range = ["+lengthOfResponse+"]");
                                count = 0;
                                state = 0;
                                lengthOfResponse = 0;
                                Arrays.fill(readBuffer, (byte) 0);
                                continue;
                            }
                        }
                    }
//수신받아야 할 길이 만큼 데이터 수신이 모두 이뤄졌을 경우
                    if(count==(lengthOfResponse)) {
                        LogcatManager.ShowLogcat(Log.DEBUG, "Device Received Done");

                        // A new array is made for each frame because readBuffer is cleared right
                        // after the post.
                        receivedPacket = new byte[lengthOfResponse];
                        for(int j=0; j<lengthOfResponse; j++){
                            receivedPacket[j] = readBuffer[j];
                        }
                        final byte[] packet = receivedPacket;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(readerReceiveEventListener != null) {
                                    readerReceiveEventListener.OnReceiveData(packet);
                                }
                            }
                        });
                        FTDriverUtil.Dmemset(readBuffer);
                        FTDriverUtil.Dmemset(usbdata);

                        // Reset to wait for the next STX. Any bytes after the frame in this read
                        // go through the same checks.
                        count = 0;
                        state = 0;
                        lengthOfResponse = 0;
                    }
                }
                //종료조건
            } while(!mStop);
            // Clearing mRunningMainLoop lets a later permission broadcast start a new loop.
            timeoutCheckYn = false;
            mRunningMainLoop = false;
            LogcatManager.ShowLogcat(Log.DEBUG, "Device attached while end");
        }
    };

    public void setTimeoutCheckYn(boolean timeoutCheckYn) {
        this.timeoutCheckYn = timeoutCheckYn;
    }

    public void release() {
        LogcatManager.ShowLogcat(Log.DEBUG, "[UsbReceiver] 자원 해제 및 스레드 종료");
        // The loop stops only after its current read returns, so it may still be running when this
        // method returns.
        this.mStop = true; // 1. 메인 루프 종료 플래그를 true로 설정하여 mLoop 스레드가 자연스럽게 종료되도록 함
        this.mRunningMainLoop = false;
        clearReaderReceiveEventListener(); // 2. 리스너를 null로 설정
        if (mHandler != null) {
// 3. UI 스레드(Handler)에 예약된 모든 작업을 취소
            mHandler.removeCallbacksAndMessages(null);
        }
        if(debounceHandler != null) {
            // Cancels a pending detach close. After release, no delayed close will run.
            debounceHandler.removeCallbacksAndMessages(null);
        }
        detachRunnable = null;
    }

}
