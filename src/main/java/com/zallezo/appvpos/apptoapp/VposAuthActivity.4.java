package com.zallezo.appvpos.apptoapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.CatTerminalManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.ApprovalProcessDialog;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import com.zallezo.appvpos.dialog.RequestProcessDialog;
import com.zallezo.appvpos.listener.CatEventListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {
	private ApprovalProcessDialog approvalProcessDialog;
	private CatTerminalManager catTerminalManager;
	private Constants.HardwareType hardwareTypeEnum;
	private PaymentProcessDialog paymentProcessDialog;
	private RequestProcessDialog requestProcessDialog;
	private String paymentType = "";
	private String tranType = "1";
	private String installPeriod = "00";
	private String transCode = "";
	private String totalAmountString = "";
	private String byTID = "";
	private String byBUSI = "";
	private String base64SignData = "";
	private Intent successIntent = new Intent();
	private DeviceManager deviceManager = null;

	// create the card terminal manager with the configured ip/port and handle its events
	private void initCatDevice() {
		String catIp       = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
		// cat_port must be stored as integer text. An empty or non-numeric value makes parseInt
		// throw before the manager is created.
		int    catPort     = Integer.parseInt(SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", ""));

		catTerminalManager = new CatTerminalManager(this, catIp, catPort);
		catTerminalManager.setCatRequestEventListener(new CatEventListener() {
			/**
			 * callback for a card terminal error
			 */
			@Override
			public void OnError(final String errorMessage, final String errorCode) {
				// Both progress dialogs are closed before the failure is returned, so none stays
				// on screen after the activity reports the error.
				if (paymentProcessDialog != null) {
					if (paymentProcessDialog.isShowing()) {
						paymentProcessDialog.dismiss();
					}
					paymentProcessDialog = null;
				}
				if (approvalProcessDialog != null) {
					if (approvalProcessDialog.isShowing()) {
						approvalProcessDialog.dismiss();
					}
					approvalProcessDialog = null;
				}
				returnFailResult(errorCode, errorMessage);
			}

			/**
			 * callback for the card terminal approval result
			 */
			@Override
			public void OnApprovalResult(JSONObject resultJsonData, String resultCode, String approvalNum, String withdrawAuthNum, String proMerCardNum, String merCardNum, String issuNum, String issuName, String purcNum, String purcName, String time, String trAmt, String errorMessage, String installNum, String merNum, String businessNum, String storeName, String agencyCode, String tid, String mcc, String originAppDate) {
				if (approvalProcessDialog != null) {
					if (approvalProcessDialog.isShowing()) {
						approvalProcessDialog.dismiss();
					}
					approvalProcessDialog = null;
				}

				// Sign data is read before the result code is checked, so it is kept even for a
				// failed approval. When the data is null, base64SignData keeps its previous value
				// and no bitmap is saved.
				byte[] signData = catTerminalManager.getSignData();
				if (signData != null) {
					if (signData.length > 0) {
						// NO_WRAP keeps the Base64 text on one line with no line breaks.
						base64SignData = Base64.encodeToString(signData, Base64.NO_WRAP);
					} else {
						base64SignData = "";
					}

					try {
						UtilManager.saveBitmapFile(VposAuthActivity.this, catTerminalManager.getSignBitmap());
					} catch (Exception e) {
						AppLogManager.LogWrite(VposAuthActivity.this, this.getClass().getSimpleName(), "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
						LogcatManager.ShowLogcat(3, "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
					}
				}

				// Only result code "0000" counts as approved. Any other code is returned as a
				// failure with the terminal's message.
				if(resultCode.equals("0000")) {
					printProcess(resultJsonData, resultCode, approvalNum, withdrawAuthNum, proMerCardNum, merCardNum, issuNum, issuName, purcNum, purcName, time, trAmt, errorMessage, installNum, merNum, businessNum, storeName, agencyCode, tid, mcc, originAppDate, "", "", "");
				}else {
					returnFailResult(resultCode, errorMessage);
				}
			}

			/**
			 * callback for the receipt print result
			 */
			@Override
			public void OnPrintResult(String printResultCode) {
				if (requestProcessDialog != null) {
					requestProcessDialog.dismiss();
					requestProcessDialog = null;
				}

				// A print failure only adds a toast. The caller still gets result code 1 with the
				// same successIntent.
				if (printResultCode.equals("0")) {
					setResult(1, successIntent);

					final Bundle extras = successIntent.getExtras();
					if (extras != null) {
						AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
					}

					finish();
					// Passing 0,0 closes the activity with no transition animation.
					overridePendingTransition(0,0);
				}else{
					Toast.makeText(VposAuthActivity.this, "영수증출력에 실패하였습니다." + printResultCode, Toast.LENGTH_SHORT).show();
					setResult(1, successIntent);

					final Bundle extras = successIntent.getExtras();
					if (extras != null) {
						AppLogManager.intentDataLog(extras, "send", VposAuthActivity.this);
					}

					finish();
					overridePendingTransition(0,0);
				}
			}

			/**
			 * callback for card terminal progress changes
			 */
			@Override
			public void OnProgressChanged(String progressCode) {
				// Progress "1" opens the payment dialog, "2" swaps it for the approval dialog, and
				// "3" closes the approval dialog. Other codes are ignored.
				switch (progressCode) {
					case "1":
						if (paymentProcessDialog != null) {
							if(paymentProcessDialog.isShowing()) {
								paymentProcessDialog.dismiss();
							}
							paymentProcessDialog = null;
						}
						// Any dialog left over from an earlier step is closed first, so only one
						// payment dialog is shown.
						paymentProcessDialog = new PaymentProcessDialog(VposAuthActivity.this, "", totalAmountString + "원", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancelling here only asks the terminal to stop. The outcome
								// arrives later through OnError or OnApprovalResult.
								catTerminalManager.sendCancelCat();
							}
						});
						if (paymentType.equals("creditCard")) {
							paymentProcessDialog.setCatCard();
						} else if (paymentType.equals("cashSave")) {
							// cashSave 결제방식 일 때는 보여줄 필요가 없음
						} else {
							String barcode
									= SharedPrefManager
									.getInstance(VposAuthActivity.this)
									.GetString(
											"ConfigInfo"
											, "barcode_type"
											, "");

							//번호입력창을 띄워야 하는 결제수단인 경우 input dialog 가 노출되도록 한다.
							if (barcode.equals("3")) {
								// Barcode type "3" takes precedence over the amount-based
								// signature prompt.
								paymentProcessDialog.setCatInput();
							} else {
								// Commas from the currency format are removed before parsing.
								// Amounts above 50000 show the signature step.
								if (Integer.parseInt(totalAmountString.replace(",", "")) > 50000) {
									paymentProcessDialog.setCatSign();
								}
							}
						}
						paymentProcessDialog.show();
						break;

					case "2":
						if (paymentProcessDialog != null) {
							if(paymentProcessDialog.isShowing()) {
								paymentProcessDialog.dismiss();
							}
							paymentProcessDialog = null;
						}
						if (approvalProcessDialog != null) {
							if(approvalProcessDialog.isShowing()) {
								approvalProcessDialog.dismiss();
							}
							approvalProcessDialog = null;
						}
						String tranTypeStr = tranType.equals("1") ? "승인" : "취소";
						approvalProcessDialog = new ApprovalProcessDialog(VposAuthActivity.this, tranTypeStr + " 처리 진행 중입니다.", totalAmountString + "원");
						approvalProcessDialog.show();
						break;

					case "3":
						if (approvalProcessDialog != null) {
							if(approvalProcessDialog.isShowing()) {
								approvalProcessDialog.dismiss();
							}
							approvalProcessDialog = null;
						}
						break;
				}
			}
			@Override
			public void OnInfoResult(String tid, String businessNumber, String engMerchantName, String korMerchantName,
									 String repName, String adressInfo, String telNum, String mcc){

			}
		});
	}

	/**
	 * Checks the request in a fixed order: amount first, then the original-deal fields for a
	 * cancel, then the reader. The first failure writes error_code and error_message into
	 * jsonObject and returns false.
	 */
	private boolean checkData(JSONObject jsonObject) {
		long byTaxAmt = 0;
		try {
			byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
		} catch(Exception e) {}
		long bySeumGbun = 0;
		try {
			bySeumGbun = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
		} catch (Exception e) {}
		long byTradeAmt = 0;
		try {
			// If byAmt is missing or not numeric, the sum is skipped and the total stays 0 even
			// when tax or fee are present, which leads to error 5002 below.
			byTradeAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySeumGbun;
		} catch (Exception e) {}

		if (byTradeAmt == 0) {
			try {
				jsonObject.put("error_code" , "5002");
				jsonObject.put("error_message", "거래금액이 없음");
			} catch (Exception e) {}

			return false;
		} else {
			if (tranType.equals("2")) {
				String byOrgDate = getIntent().getStringExtra("byOrgDate");
				String byInstall = getIntent().getStringExtra("byInstall");
				// When the caller sends no install value, the current installPeriod (default "00")
				// is used for the exemption test.
				if (byInstall == null || byInstall.length() == 0) {
					byInstall = installPeriod;
				}

				// A cancel needs a six-character original approval date. The only exemption is
				// cashSave with install value 13, and the same exemption applies to the approval
				// number below.
				if ((byOrgDate == null || byOrgDate.length() != 6) && (!paymentType.equals("cashSave") || !byInstall.equals("13"))) {
					try {
						jsonObject.put("error_code", "9999");
						jsonObject.put("error_message", "원거래 승인일자 6자리를 입력해주세요.");
					} catch (Exception e) {
					}

					return false;
				} else {
					String byOrgAuth = getIntent().getStringExtra("byOrgAuth");
					if ((byOrgAuth == null || byOrgAuth.length() == 0) && (!paymentType.equals("cashSave") || !byInstall.equals("13"))) {
						try {
							jsonObject.put("error_code", "9999");
							jsonObject.put("error_message", "원거래 승인번호를 입력해주세요.");
						} catch (Exception e) {
						}

						return false;
					}
				}
			}
		}

		// At least one of the two device managers must exist, otherwise there is no reader to send
		// the request to.
		if (deviceManager == null && catTerminalManager == null) {
			try {
				jsonObject.put("error_code"   , "9999");
				jsonObject.put("error_message", "미구현 리더기입니다. VPOS 앱에서 리더기를 변경해주세요.");
			} catch (Exception e) {}

			return false;
		}

		return true;
	}

	private void paymentCreditCardProcess() {
		if (hardwareTypeEnum.equals(Constants.HardwareType.CAT)) { // CAT 인 경우
			// CAT uses X0 for approval and X1 for cancel. The reader path uses S0 and S1.
			transCode = tranType.equals("1") ? "X0" : "X1";

			catSendTransaction(
					""
			);
		} else {
			String readerSerialName   = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_name", "");
			String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");

			// If the reader cannot be connected, no request is built and the caller receives 4004.
			if (deviceManager.ConnectDevice(readerSerialName, readerSerialNumber)) {
				long byFreeAmt       = 0; //예외처리
				long bySfeeAmt       = 0; //예외처리
				long byTaxAmt        = 0; //예외처리
				long byTradeAmt      = 0; //예외처리

				try {
					byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
				} catch(Exception e) {}

				try {
					bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
				} catch(Exception e) {}

				try {
					byTaxAmt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
				} catch(Exception e) {}

				try {
					byTradeAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byTaxAmt + bySfeeAmt;
				} catch (Exception e) {}

				// Unlike the CAT path, this amount keeps the tax and removes only the service fee
				// and tax-free part. With the same inputs as the CAT path (byAmt 10000, tax 1000,
				// fee 500, free 2000), amount is 11500 - 500 - 2000 = 9000.
				long amount = byTradeAmt - bySfeeAmt - byFreeAmt;

				transCode          = tranType.equals("1") ? "S0" : "S1";
				// installPeriod is replaced by the caller's byInstall extra, even if that extra is
				// absent.
				installPeriod      = getIntent().getStringExtra("byInstall");
				totalAmountString  = UtilManager.ConvertCurrencyFormat(String.valueOf(byTradeAmt));

				final JSONObject jsonObject = new JSONObject();
				try {
					final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					final Date currentDate = Calendar.getInstance().getTime();

					jsonObject.put("outSideApprYn"   , "Y");
					jsonObject.put("paymentType"     , paymentType);
					jsonObject.put("tranType"        , tranType);
					jsonObject.put("tid"             , byTID);
					jsonObject.put("businessNumber"  , byBUSI);
					jsonObject.put("transCode"       , transCode);
					jsonObject.put("amount"          , amount);
					// This works out to the plain byAmt value, because tax and fee were added into
					// byTradeAmt above.
					jsonObject.put("orgAmount"       , byTradeAmt - byTaxAmt - bySfeeAmt);
					jsonObject.put("vatAmount"       , byTaxAmt);
					jsonObject.put("serviceAmount"   , bySfeeAmt);
					// The tax-free amount is sent as eight-digit zero-padded text, while the other
					// amounts in this object stay numeric.
					jsonObject.put("taxFreeAmount"   , String.format("%08d", byFreeAmt));
					jsonObject.put("totalAmount"     , byTradeAmt);
					jsonObject.put("orgApprovalNo"   , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
					jsonObject.put("orgTranDate"     , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
					jsonObject.put("installPeriod"   , installPeriod);
					jsonObject.put("tranSerial"      , getIntent().getStringExtra("byTranSerial"));
					jsonObject.put("seumGbun"        , getIntent().getStringExtra("bySeumGbun"));
					jsonObject.put("multiUse"        , SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));
					jsonObject.put("requestDateTime" , simpleDateFormat.format(currentDate));
					jsonObject.put("offPgToggle"     , getIntent().getStringExtra("byOffPgToggle"));

				} catch (Exception e) {}

				if (paymentProcessDialog != null) {
					if (paymentProcessDialog.isShowing()) {
						paymentProcessDialog.dismiss();
					}
					paymentProcessDialog = null;
				}
				paymentProcessDialog = new PaymentProcessDialog(this, "신용카드를 그림과 같이 IC카드 리더기에 끝까지 꽂아주세요.", totalAmountString + "원", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deviceManager.RequestCancel();
						// The user's cancel both stops the reader and immediately returns 8001 to
						// the caller.
						returnFailResult("8001", "거래중 사용자 중단 요청");
					}
				});
				paymentProcessDialog.show();

				// The dialog is shown before sending, so the cancel button is available while the
				// reader waits for the card.
				deviceManager.SendTransaction(jsonObject);
			} else {
				//장치와 연결 중 에러가 발생하였을 경우
				returnFailResult("4004", "리더기 연결에 실패하였습니다. 다시 결제 시도해주세요.");
			}
		}
	}

	/**
	 * CAT terminal approval request
	 */
	private void catSendTransaction(String signData) {
		long byFreeAmt   = 0; //예외처리
		long byAddTax    = 0; //예외처리
		long bySfeeAmt   = 0; //예외처리
		long byTradeAmt  = 0; //예외처리
		installPeriod    = getIntent().getStringExtra("byInstall");

		try {
			byFreeAmt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
		} catch (Exception e) {}

		try {
			bySfeeAmt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
		} catch (Exception e) {}

		try {
			byAddTax = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
		} catch(Exception e) {}

		try {
			byTradeAmt = Long.parseLong(getIntent().getStringExtra("byAmt")) + byAddTax + bySfeeAmt;
		} catch (Exception e) {}

		// The CAT amount excludes tax, service fee and tax-free parts, and tax is sent separately.
		// With byAmt 10000, byTaxAmt 1000, bySfeeAmt 500 and byFreeAmt 2000, byTradeAmt is 11500
		// and amount is 11500 - 2000 - 500 - 1000 = 8000.
		long amount        = byTradeAmt - byFreeAmt - bySfeeAmt - byAddTax;
		totalAmountString  = UtilManager.ConvertCurrencyFormat(String.valueOf(byTradeAmt));


		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("paymentType"         , paymentType);
			jsonObject.put("tranType"            , tranType);
			jsonObject.put("TranCode"            , transCode);
			jsonObject.put("Halbu"               , installPeriod);
			// Amounts go to the terminal as nine-digit zero-padded text, so 8000 becomes
			// "000008000".
			jsonObject.put("Amount"              , String.format("%09d", amount));
			jsonObject.put("Tax"                 , String.format("%09d", byAddTax));
			jsonObject.put("OrgTranDate"         , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
			jsonObject.put("OrgApprovalNum"      , tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
			jsonObject.put("IdentificationNum"   , signData);
			jsonObject.put("TaxSetting"          , "NYN");
			jsonObject.put("ServiceFee"          , String.format("%09d", bySfeeAmt));
			jsonObject.put("NonTax"              , String.format("%09d", byFreeAmt));
			jsonObject.put("ReceiptYN"           , "N");
			jsonObject.put("SignDataYN"          , "Y");
			jsonObject.put("TotalAmount"         , byTradeAmt);
		} catch (JSONException e) {
			// Here a JSON error is rethrown unchecked rather than ignored, so nothing incomplete
			// is sent to the terminal.
			throw new RuntimeException(e);
		}

		// The result of this request comes back through the listener set in initCatDevice.
		catTerminalManager.sendTransactionCat(jsonObject);
	}

}
