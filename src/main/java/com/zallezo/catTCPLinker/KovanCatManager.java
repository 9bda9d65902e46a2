/*
 * Drives a CAT terminal over TCP. Each request is framed into bytes, and send starts a new
 * CommunicationThread for it and stores that thread as the current one, so a cancel reaches only
 * the latest request. Results come back through the thread's TcpResultListener and are turned into
 * JSON for the CatResultListener. Transaction replies also replace responseTextManager, which the
 * signature getters read afterwards. The listener is optional; every callback checks it for null
 * first.
 */
package com.zallezo.catTCPLinker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.zallezo.catTCPLinker.DialogManager.ResultDialog;
import com.zallezo.catTCPLinker.TextManager.RequestTextManager;
import com.zallezo.catTCPLinker.TextManager.ResponseTextManager;
import com.zallezo.catTCPLinker.TextManager.TextUtil;
import com.zallezo.catTCPLinker.Thread.CommunicationThread;
import com.zallezo.catTCPLinker.listener.CatResultListener;
import com.zallezo.catTCPLinker.listener.TcpResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BiConsumer;

/**
 * CAT 단말기 연동: 요청 전문을 만들어 CommunicationThread 로 보내고, 응답 전문을 JSON 으로 바꿔
 * CatResultListener 에 돌려준다.
 */
public class KovanCatManager {

    // 영수증 출력 요청 전문 코드
    private static final String PRINT_TRAN_CODE = "PR";

    private final Context context;
    private final String terminalIp;
    private final int terminalPort;
    private final File logDir;

    private CatResultListener catResultListener;
    private CommunicationThread communicationThread;
    /**
     * Starts as an empty manager so the signature getters can be called before any transaction.
     * Each transaction reply replaces it; info replies do not.
     */
    private ResponseTextManager responseTextManager = new ResponseTextManager();

    public KovanCatManager(Context context, String terminalIp, int terminalPort, File logDir) {
        this.context = context;
        this.terminalIp = terminalIp;
        this.terminalPort = terminalPort;
        this.logDir = logDir;
    }

    public void setCatResultListener(CatResultListener catResultListener) {
        this.catResultListener = catResultListener;
    }

    public void sendTransactionCAT(JSONObject request, boolean useDialog) {
        RequestTextManager requestTextManager = new RequestTextManager();
        requestTextManager.setTranRequestText(request);

        // The handler receives the communication state and the raw reply bytes.
        send(requestTextManager.getRequestText(), requestTextManager.getTran_Code(), useDialog, (state, bytes) -> {
            responseTextManager = new ResponseTextManager();
            responseTextManager.setTranResponseText(state, bytes);
            if (useDialog) {
                // The result dialog is built from the communication state and the reply's LED
                // code.
                new ResultDialog(context, TextUtil.getResult(state, responseTextManager.getLedCode())).resultDialog();
            }
            if (catResultListener != null) catResultListener.OnTransactionResult(responseTextManager.getJsonObject());
        });
    }

    public void sendCancelCAT() {
        // 소켓 전송이 있으므로 UI 스레드가 아닌 곳에서 취소
        CommunicationThread thread = communicationThread;
        // Reads the field into a local once, so a send that replaces the field afterwards does not
        // change which thread this call cancels.
        if (thread != null) new java.lang.Thread(thread::cancel).start();
    }

    public void getInfoCAT() {
        RequestTextManager requestTextManager = new RequestTextManager();
        requestTextManager.setInfoRequestText();

        send(requestTextManager.getRequestText(), requestTextManager.getTran_Code(), false, (state, bytes) -> {
            // Kept local so that an info reply never replaces the last transaction's signature
            // data.
            ResponseTextManager info = new ResponseTextManager();
            info.setInfoResponseText(state, bytes);
            if (catResultListener != null) catResultListener.OnInfoResult(info.getJsonObject());
        });
    }

    /**
     * 출력 전문: STX, 전체 길이 4자리, "PR", GS, 출력 데이터, ETX, LRC (길이와 LRC 는 거래 전문과 같은 방식).
     */
    public void printCAT(byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The length counts the whole frame: 4 length digits, 2 code characters, the separator,
        // ETX, STX and LRC make 10 bytes besides the data. For 100 data bytes this writes "0110",
        // and the frame is 110 bytes long.
        body.writeBytes(String.format("%04d", data.length + 10).getBytes());
        body.writeBytes(PRINT_TRAN_CODE.getBytes());
        body.write(0x1C);
        body.writeBytes(data);
        body.write(0x03);
        byte[] bodyBytes = body.toByteArray();

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.writeBytes(bodyBytes);
        // The LRC is computed over the body from the length digits through ETX; STX is not
        // included.
        frame.write(TextUtil.getLRC(bodyBytes));

        send(frame.toByteArray(), PRINT_TRAN_CODE, false, (state, bytes) -> {
            JSONObject result = new JSONObject();
            try {
                // Only the communication state is reported; the reply bytes are not parsed.
                result.put("ErrorCode", String.valueOf(state));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if (catResultListener != null) catResultListener.OnPrintResult(result);
        });
    }

    /**
     * 단말기 서명 데이터(Base64 텍스트로 받은 이미지)를 비트맵으로 변환. 서명이 없으면 null.
     */
    public Bitmap getSignBitmap() {
        byte[] signData = getSignData();
        // Null or empty signature data returns null without decoding.
        if (signData == null || signData.length == 0) return null;
        // BitmapFactory returns null if the bytes are not an image format it can read.
        return BitmapFactory.decodeByteArray(signData, 0, signData.length);
    }

    /**
     * 마지막 거래 응답의 서명 데이터. 응답 전문이 없으면 null, 서명이 비어 있으면 빈 배열.
     */
    public byte[] getSignData() {
        String signData = responseTextManager.getSignData();
        if (signData == null) return null;
        // Decoded from the latest transaction reply; replies to info or print requests do not
        // change it.
        return Base64.decode(signData, Base64.DEFAULT);
    }

    private void send(byte[] requestText, String tranCode, boolean useDialog, BiConsumer<Integer, byte[]> resultHandler) {
        // Each request gets a new thread; the terminal address and port are fixed when the manager
        // is built.
        CommunicationThread thread = new CommunicationThread(terminalIp, terminalPort, context, useDialog, logDir);
        thread.setTcpResultListener(new TcpResultListener() {
            @Override
            public void OnTcpResult(int commState, byte[] result) {
                resultHandler.accept(commState, result);
            }

            @Override
            public void OnTcpProgressChanged(int commProgress) {
                // Progress is passed on as text.
                if (catResultListener != null) catResultListener.OnProgressChanged(String.valueOf(commProgress));
            }
        });
        // The frame and its code are handed to the thread before it starts.
        thread.sendData(requestText, tranCode);
        // Stored before start, so a cancel issued right after send finds this thread.
        communicationThread = thread;
        thread.start();
    }
}
