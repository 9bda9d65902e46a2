/*
 * Shows a full-screen selection dialog on the PIN pad layout and returns its outcome through
 * PinpadEventListener.OnResultComplate. When requestCommand is "AID", the PIN text is hidden and a
 * SelectAIDView built from selectData is added to the content area. A tap in that list dismisses
 * the dialog and reports true with the row's JSON and its index. The close and cancel controls
 * instead report false with an empty string and index 0. Before that, they ask deviceManager to
 * cancel the sign pad request when the device type is "reader" and a manager is set.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.listener.PinpadEventListener;
import com.zallezo.appvpos.listener.SelectIndexCompleteListener;

public class SelectListDialog extends Dialog implements DialogInterface.OnKeyListener {
    private DeviceManager deviceManager = null;
    private TextView pinTextViewMultiPad;
    private String deviceType = "";
    private String requestCommand = "";
    private String selectData="";

    private RelativeLayout contentsLayout;
    private SelectAIDView selectAidView;

    public SelectListDialog(Context context,String deviceType,String requestCommand,String selectData, PinpadEventListener listener) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pinpad_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        pinTextViewMultiPad = ((TextView) findViewById(R.id.pinTextViewMulti));
        contentsLayout=((RelativeLayout)findViewById(R.id.pinView));

        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(context,context.getClass().getSimpleName(),"닫기 버튼 클릭");
                // The cancel request needs both the "reader" type and a non-null manager. Either
                // way, the dialog closes and the listener gets the failure result.
                if(deviceType.equals("reader") && deviceManager != null){
                    deviceManager.SignPadRequestCancel(false);
                }
                dismiss();
                if(listener != null) {
                    listener.OnResultComplate(false, "", 0);
                }
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(context,context.getClass().getSimpleName(),"취소 버튼 클릭");
                // Both branches dismiss and report false; they differ only in the reader cancel
                // call that comes first.
                if(deviceType.equals("reader")){
                    if (deviceManager != null)
                        deviceManager.SignPadRequestCancel(false);
                    dismiss();
                    if(listener != null)
                        listener.OnResultComplate(false, "", 0);
                }else
                {
                    dismiss();
                    if (listener != null)
                        listener.OnResultComplate(false, "", 0);
                }
            }
        });

        // The handlers above read the constructor's deviceType parameter, so assigning the field
        // here afterwards does not change their behavior.
        this.deviceType = deviceType;
        this.requestCommand = requestCommand;
        this.selectData=selectData;

        // Only the exact string "AID" switches to list mode. Any other command keeps the PIN text
        // view visible and adds no list.
        if (requestCommand.equals("AID")) {
            // Show the AID selection list in place of the PIN text
            pinTextViewMultiPad.setVisibility(View.GONE);
            if (selectAidView == null) {
                selectAidView = new SelectAIDView(context,this.selectData);
                contentsLayout.addView(selectAidView);
            } else {
                selectAidView.setVisibility(View.VISIBLE);
            }
        }


        // When the stored hardware type is not NOMAL (the default is "normal"), the navigation bar
        // is hidden in sticky immersive mode.
        String hardWareType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo","hard_ware_type","normal");
        if (!Constants.HardwareType.getByCode(hardWareType).equals(Constants.HardwareType.NOMAL)) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }

        // Attached only in AID mode. The result passes the chosen row and its index.
        if (selectAidView != null) {
            selectAidView.setOnSelectIndexCompleteListener(new SelectIndexCompleteListener() {
                @Override
                public void onSelected(String data, int index) {
                    // Dismisses before reporting, so the listener runs with the dialog already
                    // closed. Here data is the row's JSON text and index is its list position.
                    dismiss();
                    if (listener != null)
                        listener.OnResultComplate(true, data, index);

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(String errorMessage) {

                }
            });
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return  false;
    }

    @Override
    public void onBackPressed(){
        // Not calling super stops the back key from dismissing the dialog; only close, cancel or a
        // list selection end it.
        return ;      // Do nothing

    }

}
