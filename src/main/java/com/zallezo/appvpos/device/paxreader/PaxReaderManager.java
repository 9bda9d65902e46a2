/*
 * Drives a USB-attached card reader and sign pad through a UsbClientChannel: each DeviceManager
 * call becomes a payload built by EncMSRManager, and every reply comes back through OnReceiveData.
 * Requests carry a rolling sequence number, and a reader reply whose sequence differs from the
 * last request is dropped. The same reply ID can mean different things, so the request methods set
 * flags (statusCheckYn, initApprovalCheckYn, requestInitYn, signPinPadYn, responseAckCheckYn,
 * signPinPadRequestYn) that must be in place before the reply arrives. Store-info download, key
 * download and card approval hand reader packets to an ApprovalManager created per request, and
 * its callbacks report to the ReaderRequestEventListener. Multi-step exchanges continue inside
 * OnReceiveData, which writes the next request straight to the channel.
 */
package com.zallezo.appvpos.device.paxreader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.EncMSRManager;
import com.zallezo.appvpos.device.usbreader.usbmodule.FTDriverUtil;
import com.zallezo.appvpos.listener.ApprovalEventListener;
import com.zallezo.appvpos.listener.ReaderReceiveEventListener;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.printerformat.KovanReceiptVo;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.neptunelite.api.NeptuneLiteUser;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the channel's ReaderReceiveEventListener, so OnReceiveData and OnError run
 * for every reply or channel failure.
 */
public class PaxReaderManager extends DeviceManager implements ReaderReceiveEventListener{
	private Context mContext;
	private ApprovalManager approvalManager;

	/**
	 * One instance builds every reader and sign-pad payload and is also handed to each
	 * ApprovalManager, so it lives for the whole session.
	 */
	private EncMSRManager encMSRManager;
	private UsbClientChannel usbClientChannel;
	/**
	 * Holds the sequence number of the most recent request; getSeqNo keeps it in 1..99, and
	 * OnReceiveData compares each reader reply against it.
	 */
	private int seqNO = 0;
	/**
	 * When true, OnReceiveData parses replies as sign-pad packets instead of reader packets. The
	 * sign-pad methods set it, and only the reader request methods and RequestCancel clear it.
	 */
	private boolean signPinPadYn = false;
	/**
	 * The value "sign" makes an acknowledged sign-pad init continue with a signature request; any
	 * other value continues with a PIN request built from signPinRequestData.
	 */
	private String signPinPadRequestType = "";
	/**
	 * True while the next sign-pad reply is expected to acknowledge the init request. The ACK
	 * branch clears it once it has sent the follow-up request.
	 */
	private boolean responseAckCheckYn = false;
	/**
	 * Set from SignPadRequestCancel's argument; when a sign-pad BC reply arrives while it is true,
	 * the sign pad is requested again instead of the channel being closed.
	 */
	private boolean signPinPadRequestYn = false;
	/**
	 * Separates a status check from a store-info download, which send the same 0xA0 request and
	 * get the same B0 reply.
	 */
	private boolean statusCheckYn = false;
	/**
	 * When true, a reader BC reply only closes the channel and its response code is ignored.
	 * DisconnectDevice, RequestCancel and the key-download error path set it.
	 */
	private boolean requestInitYn = false;
	/**
	 * Marks a transaction that sent 0xAC and is waiting for the BC reply to continue. Each BC
	 * branch clears it before acting, so a repeated reply does not repeat the step.
	 */
	private boolean initApprovalCheckYn = false;

	/**
	 * JSON for the current request. The send methods, the approval calls and the reply handlers
	 * all share it, and several of them change it in place with put.
	 */
	private JSONObject requestData = null;
	/**
	 * Set by SetSignPinRequest and passed to makeRequestPinToPinPad when a PIN-type init is
	 * acknowledged; it stays null until set.
	 */
	private JSONObject signPinRequestData = null;
	private ReaderRequestEventListener requestEventListener;
	/**
	 * Eighteen bytes allocated by SendTransaction and filled by the D2, BE and B5 card replies; it
	 * is passed to ApprovalManager before each approval call.
	 */
	private byte[] maskedCardNo;
	/**
	 * Copy of the card data from the search step. It is kept until ApprovalRequestBySearch,
	 * ApprovalRequest or ApprovalRequestBySign passes it to Dmemset.
	 */
	private byte[] searchByteData;

	/**
	 * Amount given to MakeRequestToSignPad once the init is acknowledged; signPadReRequest reuses
	 * the last value set here.
	 */
	private String signAmount = "0";
	/**
	 * Model string from getPaxModelName, or null when it cannot be read; it is handed to the
	 * channel during construction.
	 */
	private String paxModelName = null;

	/**
	 * Sets up the channel and registers this object as its receive listener before any request can
	 * be made, so no reply is missed.
	 */
	public PaxReaderManager(Context context){
		mContext = context;


		// The builder gets a connect timeout of 2000, a read timeout of 60000, a write timeout of
		// 1000 and an interval of 1, in the units ECRAdapterServer defines.
		ECRAdapterServer.Builder clientBuilder = new ECRAdapterServer.Builder();
		clientBuilder.setPaxGLComm(PaxGLComm.getInstance(context.getApplicationContext()));
		clientBuilder.setConnectTimeout(2000);
		clientBuilder.setReadTimeout(60000);
		clientBuilder.setWriteTimeout(1000);
		clientBuilder.setInterval(1);
		this.usbClientChannel = new UsbClientChannel();
		this.usbClientChannel.setBuilder(context.getApplicationContext(), clientBuilder);
		// From here on, the channel reports replies to OnReceiveData and failures to OnError.
		this.usbClientChannel.SetReaderReceiveEventListener(this);

		PendingIntent.getBroadcast(context, 0, new Intent("com.zallezo.appvpos.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		encMSRManager = new EncMSRManager();
		encMSRManager.SetTypeOfSR(true);



		// Turns off the system USB permission dialog before the model lookup; if that call throws,
		// construction still goes on.
		showUsbPermissionDialogCloseApi();
		// getPaxModelName also saves a print type preference as a side effect, so the model value
		// ends up in two places.
		paxModelName = getPaxModelName();
		this.usbClientChannel.setUpperModel(paxModelName);
	}

	/**
	 * Advances the number before each request and wraps it: starting from 0 the first call returns
	 * 1, 98 becomes 99, and 99 becomes 1. The value always fits two characters and 0 is never
	 * sent. Every caller uses a number even when its payload is never written.
	 */
	private int getSeqNo(){
		if(seqNO > 98){
			seqNO = 1;
		}else{
			seqNO++;
		}

		return seqNO;
	}

	@Override
	public void SetReaderRequestEventListener(ReaderRequestEventListener eventListener){
		requestEventListener = eventListener;
	}

	@Override
	public JSONArray GetDeviceList(){
		return usbClientChannel.GetDeviceList();
	}

	/**
	 * Hands sName to the channel first so that connect uses it. A channel that is already open is
	 * left as it is and counts as success. A failed connect shows a toast and returns false.
	 */
	@Override
	public boolean ConnectDevice(String pName, String sName){
		LogcatManager.ShowLogcat(Log.DEBUG,"[UsbClientChannel] openUsbSerial Check isConnected");
		usbClientChannel.SetSerialNumber(sName);
		if(!this.usbClientChannel.isConnected()){
			if (usbClientChannel.connect()) {
				LogcatManager.ShowLogcat(Log.DEBUG,"[UsbReceiver] openUsbSerial 리더기 연결 성공");
			} else {
				LogcatManager.ShowLogcat(Log.DEBUG,"[UsbReceiver] OpenUsbSerial 리더기 연결 실패");
				Toast.makeText(mContext,"리더기 연결 실패",Toast.LENGTH_SHORT).show();
				return false;
			}
		}else{
			LogcatManager.ShowLogcat(Log.DEBUG,"[UsbClientChannel] openUsbSerial isConnected TRUE");
		}
		return true;
	}

	@Override
	public void DisconnectDevice(){
		// The channel is not closed here. The method sends 0xAC with requestInitYn set, and the BC
		// reply then reaches DisconnectDeviceOnly in OnReceiveData. When the channel is not
		// connected, nothing is sent.
		initApprovalCheckYn = false;
		if(this.usbClientChannel.isConnected()) {
			//종료후 마스터 초기화를 위해
			requestInitYn = true;
			initApprovalCheckYn = false;
			byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xAC, getSeqNo(),"");
			this.usbClientChannel.write(payLoad);
		}
	}

	/**
	 * Closes the channel without sending anything. The reply handlers call it at the end of an
	 * exchange, and it does nothing when the channel is already closed.
	 */
	private void DisconnectDeviceOnly() {
		if(this.usbClientChannel.isConnected()) {
			LogcatManager.ShowLogcat(Log.DEBUG,"[UsbClientChannel] CloseUsbSerial");
			this.usbClientChannel.disconnect();
		}
	}

	@Override
	public void StatusCheck(){
		// statusCheckYn makes the B0 reply report through OnStatusCheck instead of starting a
		// store download, and an A0 reply reports failure.
		initApprovalCheckYn = false;
		signPinPadYn = false;
		statusCheckYn = true;
		requestInitYn = false;
		// The payload and its sequence number are made before the connection check, so a failed
		// connect still advances seqNO.
		byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xA0, getSeqNo(),"");

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		// connect() is called on every request, not only when isConnected is false. Mainloop is
		// then called before the payload is written.
		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void CheckIntegrity(){
		// Sends 0xA7. The B7 reply reports OnIntegrityResult(true) only for response code 00 and
		// false for anything else. statusCheckYn is left as it was.
		initApprovalCheckYn = false;
		signPinPadYn = false;
		requestInitYn = false;
		byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xA7, getSeqNo(),"");

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void StoreInfoDownload(JSONObject requestData){
		// Validates the request, prepares an ApprovalManager for the store download and sends the
		// same 0xA0 request as StatusCheck. Because statusCheckYn is false, the B0 reply saves the
		// reader identity and calls ApprovalProcess("storedown").
		initApprovalCheckYn = false;
		signPinPadYn = false;
		statusCheckYn = false;
		requestInitYn = false;
		this.requestData = requestData;
		
		//요청데이터 오류
		if(this.requestData == null){
			if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
			return;
		}

		//TID 존재하는지 확인
		String tid = this.requestData.optString("tid");
		String businessNumber = this.requestData.optString("businessNumber");

		if(tid.length() == 0){
			if(requestEventListener != null) requestEventListener.OnError("tid_error","TID 오류");
			return;
		}else if(businessNumber.length() == 0){
			if(requestEventListener != null) requestEventListener.OnError("business_error","사업자번호 오류");
			return;
		}

		// A new ApprovalManager replaces any earlier one; on this path only the store-download and
		// error callbacks do anything.
		approvalManager = new ApprovalManager(mContext, this.requestData, encMSRManager);
		approvalManager.SetApprovalEventListener(new ApprovalEventListener(){
			@Override
			public void OnApprovalResult(ApprovalResult result) {

			}

			@Override
			public void OnApprovalSearchResult(String data) {

			}

			@Override
			public void OnApprovalMpmResult(ApprovalResult result) {

			}

			@Override
			public void OnStoreDownResult(boolean successYn, String message) {
				// InitMemory runs before the listener is told the outcome, both on success and on
				// failure.
				approvalManager.InitMemory();

				//실패한경우는 리더기 SN값을 삭제
				if(!successYn){
					SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_serial_number","");
					SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_name","");
					SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_version","");
				}

				//리스너 전달
				if(requestEventListener != null) requestEventListener.OnStoreInfoDownloadResult(successYn, message);
			}

			@Override
			public void OnError(String message) {
				// Unlike OnStoreDownResult, an error always clears the saved reader identity and
				// always reports failure.
				approvalManager.InitMemory();

				SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_serial_number","");
				SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_name","");
				SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_version","");

				//리스너 전달
				if(requestEventListener != null) requestEventListener.OnStoreInfoDownloadResult(false, message);
			}

			@Override
			public void OnKeyDownResult(boolean successYn, String type, String key, String checkValue) {

			}

		});

		byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xA0, getSeqNo(),"");

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void KeyDownload(JSONObject requestData){
		initApprovalCheckYn = false;
		signPinPadYn = false;
		statusCheckYn = false;
		requestInitYn = false;
		this.requestData = requestData;

		//요청데이터 오류
		if(this.requestData == null){
			if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
			return;
		}

		//TID 존재하는지 확인
		String tid = this.requestData.optString("tid");
		String businessNumber = this.requestData.optString("businessNumber");

		if(tid.length() == 0){
			if(requestEventListener != null) requestEventListener.OnError("tid_error","TID 오류");
			return;
		}else if(businessNumber.length() == 0){
			if(requestEventListener != null) requestEventListener.OnError("business_error","사업자번호 오류");
			return;
		}

		approvalManager = new ApprovalManager(mContext, this.requestData, encMSRManager);
		approvalManager.SetApprovalEventListener(new ApprovalEventListener(){

			@Override
			public void OnApprovalResult(ApprovalResult result) {

			}

			@Override
			public void OnApprovalSearchResult(String data) {

			}

			@Override
			public void OnApprovalMpmResult(ApprovalResult result) {

			}

			@Override
			public void OnStoreDownResult(boolean successYn, String message) {

			}

			@Override
			public void OnError(String message) {
				// On error it sends 0xAC with requestInitYn set, so the reader's BC reply closes
				// the channel. The failure is reported at once, without waiting for that reply.
				approvalManager.InitMemory();
				requestInitYn = true;
				initApprovalCheckYn = false;
				byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xAC, getSeqNo(),"");
				usbClientChannel.write(payLoad);

				if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, message);

			}

			@Override
			public void OnKeyDownResult(boolean successYn, String type, String key, String checkValue) {
				// A successful result is written back to the reader: 0xA2 for type B1 or 0xA3 for
				// type B2. Any other type, or a failed result, writes nothing and calls no
				// listener.
				approvalManager.InitMemory();
				if(successYn){
					//B1 : 암호화키, B2 : 공개키
					byte[] payLoad = null;
					if(type.equals("B1")){
						payLoad = encMSRManager.MakeRequestToReader((byte) 0xA2, getSeqNo(), key);
						usbClientChannel.write(payLoad);
					}else if(type.equals("B2")){
						payLoad = encMSRManager.MakeRequestToReader((byte) 0xA3, getSeqNo(), key);
						usbClientChannel.write(payLoad);
					}

				}
			}

		});

		byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xA1, getSeqNo(),"01");

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	//거래 요청 데이터 (거래구분 + 금액 + 요청일시)
	private String buildTransactionRequestBody(){
		// Example: transCode "S0" and totalAmount 15000 give "01", "1", "0" and "000015000", then
		// requestDateTime as given, then ten spaces. An unlisted or missing transCode puts "2" in
		// the third place, and a missing totalAmount gives "000000000". %09d pads but never
		// truncates, so 1000000000 produces ten digits and shifts every later field.
		String requestPublicData = "";
		requestPublicData += "01";
		if(requestData.optString("transCode").equals("S0") || requestData.optString("transCode").equals("41")
				|| requestData.optString("transCode").equals("10") || requestData.optString("transCode").equals("Z0")
				|| requestData.optString("transCode").equals("B0") || requestData.optString("transCode").equals("BC")
				|| requestData.optString("transCode").equals("BA") || requestData.optString("transCode").equals("M0")){
			requestPublicData += "1";
		}else{
			requestPublicData += "2";
		}

		requestPublicData += "0";
		requestPublicData += String.format("%09d", requestData.optLong("totalAmount"));
		requestPublicData += requestData.optString("requestDateTime");
		requestPublicData += "          ";
		return requestPublicData;
	}

	@Override
	public void SendTransaction(JSONObject requestData){
		// Resets state, fills in defaults, sets up the approval callbacks and picks the first
		// request. For transCode 41 or 42, no inputData sends 0xAE with the transaction body, and
		// inputData sends 0xAC whose BC reply forwards the packet. Listed paymentTypes send
		// nothing. Every other case sends 0xAC, and its BC reply sends 0xC2.
		initApprovalCheckYn = false;
		signPinPadYn = false;
		requestInitYn = false;
		// A new buffer for each transaction; later card replies copy into it, and the approval
		// calls pass it to ApprovalManager.
		maskedCardNo = new byte[18];
		this.requestData = requestData;

		//요청데이터 오류
		if(this.requestData == null){
			if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
			return;
		}

		try{
			// Defaults are added only for keys that are absent. Any exception from put is ignored,
			// leaving requestData with whatever was already written.
			this.requestData.put("requestType","approval");

			if(!this.requestData.has("inputData")) this.requestData.put("inputData","");
			if(!this.requestData.has("simplePayInfo")) this.requestData.put("simplePayInfo","");
			if(!this.requestData.has("discountAmount")) this.requestData.put("discountAmount",0);

		}catch(Exception e){}

		approvalManager = new ApprovalManager(mContext, this.requestData, encMSRManager);
		approvalManager.SetApprovalEventListener(new ApprovalEventListener(){

			@Override
			public void OnApprovalResult(ApprovalResult result) {
				approvalManager.InitMemory();
				if(requestEventListener != null) requestEventListener.OnApprovalResult(PaxReaderManager.this.requestData, result);
			}

			@Override
			public void OnApprovalSearchResult(String data) {
				// Unlike the result, MPM and error callbacks, the search callback does not call
				// InitMemory before forwarding.
				if(requestEventListener != null) requestEventListener.OnApprovalSearchResult(data);
			}

			@Override
			public void OnApprovalMpmResult(ApprovalResult result) {
				approvalManager.InitMemory();

				if(requestEventListener != null) requestEventListener.OnMpmResult(PaxReaderManager.this.requestData, result);
			}


			@Override
			public void OnStoreDownResult(boolean successYn, String message) {

			}

			@Override
			public void OnError(String message) {
				approvalManager.InitMemory();

				if(requestEventListener != null) requestEventListener.OnError("approval_error",message);
			}

			@Override
			public void OnKeyDownResult(boolean successYn, String type, String key, String checkValue) {

			}

		});

		byte[] payLoad;

		if(this.requestData.optString("transCode").equals("41") || this.requestData.optString("transCode").equals("42")){
			// An empty or missing inputData starts the reader's card read with 0xAE and the full
			// transaction body.
			if(this.requestData.optString("inputData").length() == 0){
				String requestPublicData = buildTransactionRequestBody();

				payLoad = encMSRManager.MakeRequestToReader((byte) 0xAE, getSeqNo(), requestPublicData);
			}else{
				requestInitYn = false;
				// With this flag set, the BC reply takes its first branch and passes the whole
				// reply to OnReadData instead of sending another request.
				initApprovalCheckYn = true;
				payLoad = encMSRManager.MakeRequestToReader((byte) 0xAC, getSeqNo(),"");
			}

		}else{
			//간편결제나 제로페이등의 인증요청시
			if(this.requestData.optString("paymentType").equals("simplePay") || this.requestData.optString("paymentType").equals("zeroPay")
					|| this.requestData.optString("paymentType").equals("kakaoPay") || this.requestData.optString("paymentType").equals("harexPay")
					|| this.requestData.optString("paymentType").equals("aliPay") || this.requestData.optString("paymentType").equals("weChatPay")
					|| this.requestData.optString("paymentType").equals("MPM") || this.requestData.optString("paymentType").equals("tossPay")){
				//콜백 호출 후 종료
				if(requestEventListener != null) requestEventListener.OnReadData(new byte[1]);
				// The listener gets a one-byte zero array as a signal, and no reader request is
				// written, so seqNO is not advanced on this path.
				return;
			}else{
				// With the flag set, the BC reply sends 0xC2 carrying buildTransactionRequestBody,
				// unless paymentType selects one of the earlier BC branches.
				initApprovalCheckYn = true;
				payLoad = encMSRManager.MakeRequestToReader((byte) 0xAC, getSeqNo(),"");
			}
		}

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());

		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			// Clearing the flag stops a later BC reply from continuing a transaction that was
			// never sent.
			initApprovalCheckYn = false;
			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void ApprovalSearchRequest(byte[] readOnlyData){
		// Needs an earlier SendTransaction, because requestData and approvalManager are used
		// without null checks. requestType becomes "search", but ApprovalProcess is still called
		// with "approval".
		try {
			requestData.put("requestType","search");
			requestData.put("discountAmount",0);

		}catch(Exception e){}

		// Copies the card data before the approval call so it is still available to
		// ApprovalRequestBySearch even if the caller's array is later cleared.
		searchByteData = new byte[readOnlyData.length];
		for(int i=0; i<readOnlyData.length; i++) searchByteData[i] = readOnlyData[i];

		approvalManager.SetMaskedCardNum(maskedCardNo);
		approvalManager.ApprovalProcess("approval", readOnlyData);
	}


	@Override
	public void ApprovalRequestBySearch(String encKeyType, String inputData, String simplePayInfo, long discountAmount, byte[] readOnlyData, int monthOfInstallment){
		// Overwrites transCode with encKeyType and sets the other fields. inputData is replaced
		// only when it is non-empty, so "" keeps the earlier value.
		try {
			requestData.put("transCode",encKeyType);
			requestData.put("requestType","approval");
			if (inputData.length() > 0 ) requestData.put("inputData",inputData);
			requestData.put("simplePayInfo",simplePayInfo);
			requestData.put("discountAmount",discountAmount);

		}catch(Exception e){}

		approvalManager.SetMaskedCardNum(maskedCardNo);
		// Passes the saved search data together with the new data, then clears the saved copy, so
		// a second call without a new search passes a buffer already cleared by Dmemset.
		approvalManager.ApprovalProcess("approval", searchByteData, readOnlyData, monthOfInstallment);
		if(searchByteData != null){
			FTDriverUtil.Dmemset(searchByteData);
		}
	}

	@Override
	public void ApprovalRequest(byte[] readOnlyData){
		// requestType is reset to "approval" in case an earlier search changed it to "search".
		try {
			requestData.put("requestType","approval");
		}catch(Exception e){}

		approvalManager.SetMaskedCardNum(maskedCardNo);
		approvalManager.ApprovalProcess("approval", readOnlyData);

		if(searchByteData != null){
			FTDriverUtil.Dmemset(searchByteData);
		}
		// The caller's readOnlyData also goes through Dmemset, so its contents are not available
		// after this returns.
		FTDriverUtil.Dmemset(readOnlyData);
	}

	@Override
	public void ApprovalRequestBySign(byte[] readOnlyData, byte[] signData, int signDataLength){
		// Same flow as ApprovalRequest with the signature added; readOnlyData and searchByteData
		// go through Dmemset, but signData is left as it is.
		try {
			requestData.put("requestType","approval");
		}catch(Exception e){}

		approvalManager.SetMaskedCardNum(maskedCardNo);
		approvalManager.ApprovalProcess("approval", readOnlyData, signData, signDataLength);

		if(searchByteData != null){
			FTDriverUtil.Dmemset(searchByteData);
		}
		FTDriverUtil.Dmemset(readOnlyData);
	}

	@Override
	public void ApprovalRequestBySignWithPinBlock(byte[] readOnlyData, byte[] signData, int signDataLength, String p_pinBlock){
		//not use
	}

	@Override
	public void ReceiptPrint(KovanReceiptVo receiptVo, boolean includeStoreInfo, boolean shortTaxRate, boolean p_TemperatureReceiptYn){
		//not use
	}

	@Override
	public void ReceiptPrint(byte[] data){
		//not use
	}

	@Override
	public void sendPinBlock(String pinBlock) {
		//not use;
	}

	@Override
	public void sendSelectedAID(int aidIndex){
		//not use;
	}

	//바코드 읽기 요청
	@Override
	public void BarcodeRequest(JSONObject requestData){
		// Builds a body in the same layout as buildTransactionRequestBody, but "1" is chosen only
		// for 10, Z0, B0, BC and BA, so S0, 41 and M0 get "2" here. It sends 0xC8, and the D8
		// reply delivers the barcode bytes. initApprovalCheckYn and statusCheckYn are not reset.
		signPinPadYn = false;
		requestInitYn = false;
		this.requestData = requestData;

		// 요청 데이터 오류
		if(this.requestData == null){
			if(requestEventListener != null) requestEventListener.OnError("param_error","요청데이터 오류");
			return;
		}

		String requestPublicData = "";

		requestPublicData += "01";
		if(this.requestData.optString("transCode").equals("10") || this.requestData.optString("transCode").equals("Z0")
				|| this.requestData.optString("transCode").equals("B0") || this.requestData.optString("transCode").equals("BC") || this.requestData.optString("transCode").equals("BA")){
			requestPublicData += "1";
		}else{
			requestPublicData += "2";
		}

		requestPublicData += "0";
		requestPublicData += String.format("%09d", this.requestData.optLong("totalAmount"));
		requestPublicData += this.requestData.optString("requestDateTime");
		requestPublicData += "          ";

		byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xC8, getSeqNo(),requestPublicData);

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());

		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}	
	}

	// 서명패드 초기화 요청 전달
	@Override
	public void SignPadRequest(String signAmount, String signPinPadRequestType) {
		// signPinPadYn sends replies to the sign-pad branch. responseAckCheckYn makes the first
		// reply count as the init acknowledgement, which then sends a signature or PIN request
		// depending on signPinPadRequestType.
		this.signPinPadYn = true;
		this.responseAckCheckYn = true;
		this.signPinPadRequestType = signPinPadRequestType;
		this.requestInitYn = false;
		this.signPinPadRequestYn = false;
		this.signAmount = signAmount;

		byte[] payLoad = encMSRManager.MakeRequestToSignPadInit();

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.Mainloop();
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	//서명패드 재요청
	private void signPadReRequest(){
		// Repeats SignPadRequest with the type forced to "sign" and the last signAmount kept.
		// Unlike SignPadRequest, it does not call Mainloop before writing.
		this.signPinPadYn = true;
		this.responseAckCheckYn = true;
		this.signPinPadRequestType = "sign";
		this.requestInitYn = false;
		this.signPinPadRequestYn = false;

		byte[] payLoad = encMSRManager.MakeRequestToSignPadInit();

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}



	//서명패드, PINPAD 강제 취소
	@Override
	public void SignPadRequestCancel(boolean requestYn) {
		// With responseAckCheckYn false, the reply goes straight to the receive-ID switch. There a
		// BC reply requests the sign pad again when requestYn was true, and closes the channel
		// otherwise.
		this.signPinPadYn = true;
		this.responseAckCheckYn = false;
		this.signPinPadRequestType = "sign";
		this.requestInitYn = false;
		this.signPinPadRequestYn = requestYn;

		byte[] payLoad = encMSRManager.MakeRequestToSignPadReqeustCancel();

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	//서명패드 완료처리
	@Override
	public void SignPadRequestComplete() {
		// Sets the same flags as a cancel with no re-request, so a BC reply to this request closes
		// the channel.
		this.signPinPadYn = true;
		this.responseAckCheckYn = false;
		this.signPinPadRequestType = "sign";
		this.requestInitYn = false;
		this.signPinPadRequestYn = false;

		byte[] payLoad = encMSRManager.MakeRequestToSignPadReqeustComplete();

		AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"isConnected "+this.usbClientChannel.isConnected());
		LogcatManager.ShowLogcat(Log.DEBUG,"isConnected "+this.usbClientChannel.isConnected());
		if (usbClientChannel.connect()) {
			this.usbClientChannel.write(payLoad);

			AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
			LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
		}else{
			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FTDriver no connection");
			LogcatManager.ShowLogcat(Log.DEBUG,"FTDriver no connection");
			Toast.makeText(mContext, "FTDriver no connection", Toast.LENGTH_SHORT).show();
		}
	}

	//취소 요청
	@Override
	public void RequestCancel() {
		// Works like DisconnectDevice, but also clears signPinPadYn so the BC reply is parsed as a
		// reader packet and reaches the requestInitYn check.
		initApprovalCheckYn = false;
		signPinPadYn = false;
		if(this.usbClientChannel.isConnected()) {
			//종료후 마스터 초기화를 위해
			requestInitYn = true;
			initApprovalCheckYn = false;
			byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xAC, getSeqNo(),"");
			this.usbClientChannel.write(payLoad);
		}
	}

	//에러발생
	@Override
	public void OnError(String code, String msg){
		// A channel error ends any pending BC continuation before the code and message are
		// forwarded unchanged.
		initApprovalCheckYn = false;
		if(requestEventListener != null) requestEventListener.OnError(code,msg);
	}

	@Override
	public void OnReceiveData(byte[] data) {
		try{

			byte[] serviceCode;
			serviceCode = new byte[3];
			for(int i=0; i<data.length; i++) {
				// The index only skips leading 0x00 bytes. Parsing below always starts from the
				// beginning of data, and the return at the end of the body stops the loop after
				// the first nonzero byte.
				if( (data[i] & 0xFF) == 0x00 ) continue;


				int packetLen = 0;
				boolean lenExistCheck = false;

				packetLen = FTDriverUtil.parsePacketCheckLen(data);
				// A check length of 3 in a buffer longer than four bytes switches to the continued
				// length parse and parsePacketLen. Otherwise parsePacket fills recv.
				if(packetLen == 3 && data.length > 4){
					packetLen = FTDriverUtil.parsePacketCheckLenContinue(data,3);
					lenExistCheck = true;
				}

				byte[] recv = new byte[packetLen];

				if(lenExistCheck){
					FTDriverUtil.parsePacketLen(data,recv,packetLen);
				}else{
					FTDriverUtil.parsePacket(data,recv);
				}

				byte stx = recv[1];
				byte len = recv[2];

				AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL RECV byte [" + recv.length + "]");
				LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL RECV byte ["+packetLen+"] [" + FTDriverUtil.byteArrayToHexString(recv) + "]");

				//리더기로 부터 받은 데이터
				if (!this.signPinPadYn) {
					// Reader packet fields: command ID at recv[4], two ASCII sequence characters
					// at recv[5..6] and two ASCII response-code characters at recv[7..8].
					String cmdID = String.format("%02X", (recv[4] & 0xFF));

					String resCode = String.format("%c%c", recv[7],recv[8]);
					AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "수신된 CommandID = [" + cmdID + "], 응답 코드 = [" + resCode+"]");
					LogcatManager.ShowLogcat(Log.DEBUG,"수신된 CommandID = [" + cmdID + "], 응답 코드 = [" + resCode+"], Seq["+String.format("%c%c",recv[5],recv[6])+"]");
					// Example: after getSeqNo returned 7, the characters "07" parse to 7 and the
					// packet passes. A mismatch drops the packet unless its ID is 16 (SYN).
					// Non-digit characters make parseInt throw, which ends in the catch block.
					if (seqNO != Integer.parseInt(String.format("%c%c",recv[5],recv[6]).toString().trim())) {
						if (!cmdID.equals("16")) {
							LogcatManager.ShowLogcat(Log.DEBUG,"수신된 Sequnce is not equal");
							return;
						} else {
							LogcatManager.ShowLogcat(Log.DEBUG,"수신된 Sequnce is SYN");
						}
					}

					String deviceModelName = "";
					String deviceVersion = "";
					String deviceSerialNumber = "";
					byte[] request;

					switch(cmdID){
						//카드 정보(RECV_ID = D2)
						case "D2":
							switch (resCode) {
								//성공
								case "00":

									// recv[9] selects the layout. 0x32 puts the 18-byte masked
									// number at offset 25 and a service code at 43; any other
									// value puts the number at 23 and reads no service code.
									// maskedCardNo must already exist from SendTransaction.
									byte offsetType = recv[9];

									int offsetValue = 0;
									if(offsetType == 0x32){
										offsetValue = 25;
									}else{
										offsetValue = 23;
									}
									System.arraycopy(recv, offsetValue, maskedCardNo, 0, 18);	//마스킹된 카드번호
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

									if(offsetType == 0x32){
										System.arraycopy(recv, 43, serviceCode, 0, 3);	//serviceCode
										AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");
										LogcatManager.ShowLogcat(Log.DEBUG,"Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");

										//서비스코드 2, 6 : IC 우선 거래 카드
										if(serviceCode[0] == 0x32 || serviceCode[0] == 0x36){
											// For these service codes only the error is reported,
											// and the card packet is not forwarded.
											if(requestEventListener != null) requestEventListener.OnError("ic_error","[IC 우선 거래 ] IC카드를 삽입 해 주세요.");
										}else{
											// Forwards a copy of exactly packetLen bytes, because
											// recv goes through Dmemset after dispatch.
											byte[] packet = new byte[packetLen];
											for(int c=0; c < packetLen; c++ ){
												packet[c] = recv[c];
											}
											if(requestEventListener != null) requestEventListener.OnReadData(packet);
										}

									}else{
										byte[] packet = new byte[packetLen];
										for(int c=0; c < packetLen; c++ ){
											packet[c] = recv[c];
										}
										if(requestEventListener != null) requestEventListener.OnReadData(packet);
									}

									break;
								//FALLBACK
								case "07":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "FALLBACK Code Return");
									LogcatManager.ShowLogcat(Log.DEBUG,"FALLBACK Code Return");

									//FALLBACK 처리 여부
									String fallbackYn = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "fb_yn", "0");

									if("1".equals(fallbackYn)){
										if(requestEventListener != null) requestEventListener.OnError("5019","IC 카드 인식 오류, 재시도 요청");
									}else{
										// Same layout as buildTransactionRequestBody, but only S0
										// and 41 select "1" here. The request is written without a
										// connect() call, on the channel that delivered this
										// reply.
										String requestPublicData = "";
										requestPublicData += "01";
										if(requestData.optString("transCode").equals("S0") || requestData.optString("transCode").equals("41")){
											requestPublicData += "1";
										}else{
											requestPublicData += "2";
										}

										requestPublicData += "0";
										requestPublicData += String.format("%09d", requestData.optLong("totalAmount"));
										requestPublicData += requestData.optString("requestDateTime");
										requestPublicData += "          ";

										byte[] payLoad = encMSRManager.MakeRequestToReader((byte) 0xA5, getSeqNo(), requestPublicData);

										this.usbClientChannel.write(payLoad);

										AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"SERIAL SEND byte [" + payLoad.length + "]");
										LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
										// The "fallback" code goes through OnError even though the
										// fallback request was sent, so the listener can prompt
										// for the next card read.
										if(requestEventListener != null) requestEventListener.OnError("fallback","[IC 카드 오류] IC 카드를 제거 후 리더기에 읽혀 주세요.");
									}
									break;
								case "06":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5003","IC 카드 인식불가");

									break;
								case "12":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("ic_error","[IC 우선 거래 ] IC카드를 삽입 해 주세요.");
									break;
								case "08":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5004","IC 카드 삽입 되어 있음");
									break;
								//상황에 맞지 않는 요청
								case "09":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5005","상황에 맞지 않는 요청 ");
									break;
								case "14":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5002","IC카드 강제로 분리 됨");
									break;
								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5008","기타 오류");
									break;
							}
							break;

						//무결성 검사
						case "B7":
							if (resCode.equals("00")) {
								AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "무결성 검사 성공");
								LogcatManager.ShowLogcat(Log.DEBUG,"무결성 검사 성공");
								if(requestEventListener != null) requestEventListener.OnIntegrityResult(true);
							} else {
								AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "무결성 검사 오류");
								LogcatManager.ShowLogcat(Log.DEBUG,"무결성 검사 오류");
								if(requestEventListener != null) requestEventListener.OnIntegrityResult(false);
							}
							break;

						//바코드(RECV_ID = D8)
						case "D8":
							switch(resCode){
								//성공
								case "00":
									// Four ASCII digits at recv[50..53] give the length, and the
									// barcode starts at 54. Example: "0012" copies recv[54..65]. A
									// length that reaches past recv throws and ends in the catch
									// block.
									int dataLen = Integer.parseInt(String.format("%c%c%c%c",recv[50],recv[51],recv[52],recv[53]));
									byte[] barcode = new byte[dataLen];
									System.arraycopy(recv,54,barcode,0, dataLen);

									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Barcode [" + FTDriverUtil.byteArrayToHexString(barcode) + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"Barcode [" + FTDriverUtil.byteArrayToHexString(barcode) + "]");
									if(requestEventListener != null) requestEventListener.OnReadData(barcode);
									break;
								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5008","기타 오류");
									break;
							}

							break;

						//마스터 초기화(RECV_ID = BC)
						case "BC":
							// When set, any BC reply closes the channel whatever its response
							// code, and no transaction step follows.
							if(requestInitYn){
								DisconnectDeviceOnly();
							}else{
								switch(resCode){
									//성공
									case "00":
										// Checked in order: transCode 41 or 42, then simplePay,
										// zeroPay or kakaoPay, then anything else. Each branch
										// needs initApprovalCheckYn, so a successful BC with
										// nothing pending does nothing.
										if((requestData.optString("transCode").equals("41") || requestData.optString("transCode").equals("42")) && initApprovalCheckYn){
											initApprovalCheckYn = false;
											byte[] payData = new byte[packetLen];
											for(int c=0; c < packetLen; c++ ) payData[c] = recv[c];
											if(requestEventListener != null) requestEventListener.OnReadData(payData);
										}else if((requestData.optString("paymentType").equals("simplePay") || requestData.optString("paymentType").equals("zeroPay")
													|| requestData.optString("paymentType").equals("kakaoPay")) && initApprovalCheckYn){
											initApprovalCheckYn = false;
											byte[] payData = new byte[packetLen];
											for(int c=0; c < packetLen; c++ ) payData[c] = recv[c];
											if(requestEventListener != null) requestEventListener.OnReadData(payData);
										}else if(initApprovalCheckYn){
											initApprovalCheckYn = false;
											String requestPublicData = buildTransactionRequestBody();

											request = encMSRManager.MakeRequestToReader((byte) 0xC2, getSeqNo(),requestPublicData);
											this.usbClientChannel.write(request);
										}
										break;
									//기타 오류, 재시도
									default:
										// The error goes out with an empty code, unlike the
										// numbered codes used elsewhere.
										initApprovalCheckYn = false;
										AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
										LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
										if(requestEventListener != null) requestEventListener.OnError("","다시 시도해주세요.");
										break;
								}
							}
							break;

						//리더기 정보, 상점정보 다운로드 (RECV_ID = B0)
						case "B0":
							switch(resCode){
								//리더기에서 받은 정보를 이용해 카드사 서버에 다운로드 요청
								case "00":
									// Fixed-width ASCII fields: model at 10..25 and version at
									// 26..41, sixteen characters each and trimmed; serial at
									// 42..51, ten characters and not trimmed.
									for (int j = 10; j < 26; j++) deviceModelName += new String(String.format("%c", recv[j]));
									deviceModelName = deviceModelName.trim();

									for (int j = 26; j < 42; j++) deviceVersion += new String(String.format("%c", recv[j]));
									deviceVersion = deviceVersion.trim();

									for (int j = 42; j < 52; j++) deviceSerialNumber += new String(String.format("%c", recv[j]));

									AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기에서 가져온 이름[" + deviceModelName + "]");
									AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기에서 가져온 버전[" + deviceVersion + "]");
									AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기에서 가져온 SN[" + deviceSerialNumber + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"리더기에서 가져온 이름[" + deviceModelName + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"리더기에서 가져온 버전[" + deviceVersion + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"리더기에서 가져온 SN[" + deviceSerialNumber + "]");

									//상태체크
									if(statusCheckYn){

										if(requestEventListener != null) requestEventListener.OnStatusCheck(true, deviceSerialNumber);

									}else{
										// The identity is saved before ApprovalProcess, so the
										// store-download callbacks can clear it again if the
										// download fails.
										SharedPrefManager.getInstance(mContext).SetString("StoreInfo","store_tid",requestData.optString("tid"));
										SharedPrefManager.getInstance(mContext).SetString("StoreInfo","store_business_number",requestData.optString("businessNumber"));
										SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_serial_number",deviceSerialNumber);
										SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_name",deviceModelName);
										SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","device_version",deviceVersion);

										approvalManager.ApprovalProcess("storedown",recv);
									}

									break;
								default:

									AppLogManager.LogWrite(mContext,getClass().getSimpleName(),"리더기 동작 오류 : [" + cmdID + "] ["+resCode + "] 다시 시도 해주세요");
									LogcatManager.ShowLogcat(Log.DEBUG,"리더기 동작 오류 : [" + cmdID + "] ["+resCode + "] 다시 시도 해주세요");
									// The statusCheckYn flag decides which callback receives the
									// failure: OnStatusCheck for a status check, otherwise
									// OnStoreInfoDownloadResult.
									if(requestEventListener != null){
										if(statusCheckYn) requestEventListener.OnStatusCheck(false, "");
										else requestEventListener.OnStoreInfoDownloadResult(false, "리더기 동작 오류\n다시 시도 해주세요");
									}
									
									break;
							}

							break;

						//리더기 키 다운로드(RECV_ID = B1)
						case "B1":
							switch(resCode){
								//성공
								case "00":
									// Hands the whole reply to ApprovalManager; its
									// OnKeyDownResult callback in KeyDownload writes the matching
									// key request back to the reader.
									approvalManager.ApprovalProcess("keydown", recv);
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "["+FTDriverUtil.getError(resCode)+"] ["+resCode+"]");
									// Every key-download failure in the B1, B2 and B3 cases
									// reports OnKeyDownloadResult(false) and then closes the
									// channel.
									DisconnectDeviceOnly();
									break;
							}
							break;

						//리더기 키 다운로드(RECV_ID = B2)
						case "B2":
							switch(resCode){
								//성공
								case "00":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL B2 Resp SUCCESS = [" + resCode + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL B2 Resp SUCCESS = [" + resCode + "]");
									approvalManager.ApprovalProcess("keydown", recv);
									break;

								//공개키 오류
								case "10":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL B2 Resp ERR = [" + resCode + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL B2 Resp ERR = [" + resCode + "]");
									if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "[리더기 공개키 오류]");
									DisconnectDeviceOnly();
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : ["+cmdID+"] ["+resCode+"]");
									DisconnectDeviceOnly();
									break;
							}
							break;

						//리더기 키 다운로드(RECV_ID = B3)
						case "B3":
							switch(resCode){
								//성공
								case "00":
									// Success continues by writing 0xCA with "4" followed by ten
									// spaces; the outcome arrives in a later reply.
									request = encMSRManager.MakeRequestToReader((byte) 0xCA, getSeqNo(), "4          ");
									this.usbClientChannel.write(request);
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : ["+cmdID+"] ["+resCode+"]");
									DisconnectDeviceOnly();
									break;
							}
							break;

						//리더기 키 다운로드(RECV_ID = DA)
						case "DA":
							switch(resCode){
								//성공
								case "00":
									if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(true,"");
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnKeyDownloadResult(false, "리더기 동작 오류 : ["+cmdID+"] ["+resCode+"]");
									break;
							}

							// Runs after both success and failure, so the DA reply always ends the
							// key download by closing the channel.
							DisconnectDeviceOnly();
							break;

						//카드 정보(RECV_ID = BE)
						case "BE":
							switch(resCode){
								//성공
								case "00":
									// Uses the same offset layout as D2 but has no IC-priority
									// check; both branches forward the same full copy of the
									// packet.
									byte offsetType = recv[9];

									int offsetValue = 0;
									if(offsetType == 0x32){
										offsetValue = 25;
									}else{
										offsetValue = 23;
									}
									System.arraycopy(recv, offsetValue, maskedCardNo, 0, 18);	//마스킹된 카드번호
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
									LogcatManager.ShowLogcat(Log.DEBUG,"Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

									if(offsetType == 0x32){
										System.arraycopy(recv, 43, serviceCode, 0, 3);	//serviceCode
										AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");
										LogcatManager.ShowLogcat(Log.DEBUG,"Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");

										byte[] packet = new byte[packetLen];
										for(int c=0; c < packetLen; c++ ){
											packet[c] = recv[c];
										}
										if(requestEventListener != null) requestEventListener.OnReadData(packet);
									}else{
										byte[] packet = new byte[packetLen];
										for(int c=0; c < packetLen; c++ ){
											packet[c] = recv[c];
										}
										if(requestEventListener != null) requestEventListener.OnReadData(packet);
									}
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5008","기타 오류");

									break;
							}

							break;

						//카드 정보(RECV_ID = B5)
						case "B5":
							switch(resCode){
								//성공
								case "00":
									// Only the 0x32 layout is handled. A successful reply with any
									// other recv[9] makes no listener call.
									if(recv[9] == 0x32){
										System.arraycopy(recv, 25, maskedCardNo, 0, 18);	//마스킹된 카드번호
										AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");
										LogcatManager.ShowLogcat(Log.DEBUG,"Masking CardNumber [" + FTDriverUtil.byteArrayToHexString(maskedCardNo) + "]");

										System.arraycopy(recv, 43, serviceCode, 0, 3);	//serviceCode
										AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");
										LogcatManager.ShowLogcat(Log.DEBUG,"Card Service Code [" + FTDriverUtil.byteArrayToHexString(serviceCode) + "]");

										byte[] packet = new byte[packetLen];
										for(int c=0; c < packetLen; c++ ){
											packet[c] = recv[c];
										}
										if(requestEventListener != null) requestEventListener.OnReadData(packet);
									}
									break;

								case "09":
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "IC 카드 삽입됨");
									LogcatManager.ShowLogcat(Log.DEBUG,"[동작 오류] 다른 카드로 결제 진행해 주세요.");
									if(requestEventListener != null) requestEventListener.OnError("5005","상황에 맞지 않는 요청 ");
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5008","기타 오류");

									break;
							}

							break;

						//상태체크 응답(RECV_ID = A0)
						case "A0":
							// Outside a status check this reply is ignored.
							if (statusCheckYn) {
								if(requestEventListener != null) requestEventListener.OnStatusCheck(false, "");
							}
							break;

						//SYN
						case "16":
							LogcatManager.ShowLogcat(Log.DEBUG,"RECV SYN!!! ");
							switch(resCode){
								// A SYN with code 00 reaches the listener through OnError with the
								// code "SYN".
								case "00":
									if(requestEventListener != null) requestEventListener.OnError("SYN","[IC 카드 검증] 서명패드에 비밀번호를 입력 대기중.");
									break;

								default:
									AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									LogcatManager.ShowLogcat(Log.DEBUG,"[재시도요청] ["+cmdID+"] ["+resCode+"] ["+FTDriverUtil.getError(resCode)+"] ");
									if(requestEventListener != null) requestEventListener.OnError("5008","기타 오류");

									break;
							}
							break;

						default:
							break;
					}					

				}else{// 서명패드로부터 받은 데이터

					//서명패드 초기화 요청
					if (this.responseAckCheckYn) {
						// In the ack phase the response byte is recv[3]. Any value other than "06"
						// reports 5008 and leaves responseAckCheckYn set, so the next reply is
						// again treated as an acknowledgement.
						String resCode = String.format("%02X", (recv[3] & 0xFF));
						//수신성공
						if (resCode.equals("06")) {
							//서명
							if (this.signPinPadRequestType.equals("sign")) {
								this.responseAckCheckYn = false;
								byte[] payLoad = encMSRManager.MakeRequestToSignPad(this.signAmount);
								this.usbClientChannel.write(payLoad);
								AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + payLoad.length + "]");
								LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
							//핀입력
							} else {
								this.responseAckCheckYn = false;
								// signPinRequestData has to be set through SetSignPinRequest
								// before a PIN-type init; it is passed as held, even when null.
								byte[] payLoad = encMSRManager.makeRequestPinToPinPad(signPinRequestData);
								this.usbClientChannel.write(payLoad);
								AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "SERIAL SEND byte [" + payLoad.length + "]");
								LogcatManager.ShowLogcat(Log.DEBUG,"SERIAL SEND byte [" + payLoad.length + "]["+ FTDriverUtil.byteArrayToHexString(payLoad) +"]");
							}
						//수신실패 NAK
						} else {
							AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "서명패드 초기화 실패");
							LogcatManager.ShowLogcat(Log.DEBUG,"서명패드 초기화 실패");
							if(requestEventListener != null) requestEventListener.OnError("5008", "서명패드 초기화 실패");
						}
					//이후 요청, 응답부터 정상 수신 응답 전까지 처리 루틴
					} else {
						String recvId = "";
						//0x32, 0xB1 패킷은 2번째 바이트가 ID
						if (String.format("%02X", (recv[1] & 0xFF)).equals("32") && String.format("%02X", (recv[2] & 0xFF)).equals("B1")){
							recvId = String.format("%02X", (recv[2] & 0xFF));
						} else {
							// Every other sign-pad packet carries its ID at recv[4], the same
							// place as reader packets.
							recvId = String.format("%02X", (recv[4] & 0xFF));
						}

						AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "수신된 CommandID = [" + recvId + "]");
						LogcatManager.ShowLogcat(Log.DEBUG,"수신된 CommandID = [" + recvId + "]");
						switch (recvId) {

							//핀입력 데이터
							case "B4":
								if (this.requestEventListener != null) {
									//버퍼
									byte[] pinBuff = new byte[16];
									//데이터 길이 16바이트
									for(int idx = 0; idx < 16; idx++) pinBuff[idx] = recv[idx + 9];
									// The sixteen bytes from recv[9] are decoded with the platform
									// default charset.
									String pin = new String(pinBuff);
									requestEventListener.OnReceivePinComplete(pin);
								}
								break;
							//서명 실시간 SYN
							case "B1":
								// Coordinates are single unsigned bytes, so each lies in 0..255.
								// The pair 238,238 marks the end and is forwarded as -99,-99.
								int x = recv[3] & 0xFF;
								int y = recv[4] & 0xFF;

								//서명 완료
								if (x == 238 && y == 238) {
									if (requestEventListener != null) requestEventListener.OnReceiveSignRealtimeData(-99, -99);
								//실시간 받음
								} else {
									if (requestEventListener != null) requestEventListener.OnReceiveSignRealtimeData(x, y);
								}
								break;
							//ACK BC일 경우 처리, 핀 에코 취소
							case "BC":
								//재요청 플래그가 있으면 서명패드 재요청
								if(signPinPadRequestYn){
									// Reached after SignPadRequestCancel(true): the sign pad is
									// initialised again with type "sign".
									signPadReRequest();
								//그 외 처리
								}else{
									DisconnectDeviceOnly();
								}
								break;
							//완료처리(넘어온 데이터는 무시한다.)
							case "B2":
								// The channel is closed only when a listener is registered.
								if (requestEventListener != null){
									requestEventListener.OnReceiveSignComplete();
									DisconnectDeviceOnly();
								}
								break;
							//PIN데이터 처리
							case "B3":
								if (this.requestEventListener != null) {
									// Two ASCII digits at recv[5..6] give the PIN length. Example:
									// "04" copies recv[7..10]. The channel is closed after the
									// listener call.
									int pinLen = Integer.parseInt(String.format("%c%c", recv[5], recv[6]));
									byte[] pinBuff = new byte[pinLen];
									for(int idx = 0; idx < pinLen; idx++) pinBuff[idx] = recv[idx + 7];

									String pin = new String(pinBuff);
									requestEventListener.OnReceivePinComplete(pin);
									DisconnectDeviceOnly();
								}
								break;
							case "B5":
								if (this.requestEventListener != null) {
									// B5 and B7 both report completion but, unlike B2, leave the
									// channel open.
									this.requestEventListener.OnReceiveSignComplete();
								}
								break;
							case "B7":
								if (this.requestEventListener != null) {
									this.requestEventListener.OnReceiveSignComplete();
								}
								break;

							default:
								break;
						}
					}
						
				}
				//수신 버퍼 메모리 초기화
				FTDriverUtil.Dmemset(recv);
				// Reached only when dispatch finished without an exception; the catch path leaves
				// recv and data untouched.
				FTDriverUtil.Dmemset(data);

				// Ends the loop, so bytes after the first packet in data are never examined.
				return;
			}
		}catch(Exception e){
			// Clears any pending BC continuation. No listener is called here, so a failed parse
			// produces no callback.
			initApprovalCheckYn = false;

			AppLogManager.LogWrite(mContext, getClass().getSimpleName(), e.getMessage());
			LogcatManager.ShowLogcat(Log.ERROR,e.getMessage());

		}
	}

	@Override
	public void SetSignPinRequest(JSONObject signPinRequestData){
		// A null argument is ignored, and the earlier PIN request data stays in place.
		if(signPinRequestData != null){
			this.signPinRequestData = signPinRequestData;
		}
	}

	/**
	 * Finds the MODEL_ORIG key by name in the terminal info map. E600M stores "1", E700M stores
	 * "2", and any other model stores null under paxupperprint_type. It returns the model, or
	 * whatever was read before a Throwable.
	 */
	public String getPaxModelName() {
		String paxType = null;
		String model = null;

		try {
			Map<ETermInfoKey, String> termInfo = NeptuneLiteUser.getInstance().getDal(mContext).getSys().getTermInfo();
			for (ETermInfoKey key : ETermInfoKey.values()) {
				if (key.name().equals("MODEL_ORIG")) {
					// If the map has no entry for the key, get returns null and toString throws;
					// the catch then returns model, which is still null.
					model = termInfo.get(key).toString();
					break;
				}
			}
			// When no key named MODEL_ORIG exists, it returns before touching the preference.
			if(model == null) return null;
			if(model.equals("E600M")) {
				paxType = "1";
			} else if(model.equals("E700M")){
				paxType = "2";
			}
			SharedPrefManager.getInstance(mContext).SetString("ConfigInfo","paxupperprint_type",paxType);

		} catch (Throwable e) {
			return model;
		}
		return model;
	}

	private void showUsbPermissionDialogCloseApi(){
		try{
			// Only Exception is caught here, while getPaxModelName catches any Throwable.
			NeptuneLiteUser.getInstance().getDal(mContext).getSys().enableUsbPermissionDialog(false);
		} catch (Exception e){
			Log.d("VPOS","PAX 일체형 단말기 아님");
		}
	}

	@Override
	public void release() {
		initApprovalCheckYn = false;

		if (usbClientChannel != null) {
			usbClientChannel.release();
			usbClientChannel = null;
		}

	}

}
