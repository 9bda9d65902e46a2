/*
 * Dialog that collects the log files for a date range and either copies them to device storage or
 * uploads them over SFTP. The constructor fills both date fields with today's date and routes the
 * download and transfer buttons through checkPassword. checkPassword looks up the file list first,
 * and runs the chosen job only from the password dialog's first callback. downloadFiles copies
 * each file and reports how many succeeded. transferFiles resolves the files in app-private
 * storage, builds an FTPManager from stored settings and updates a TransferProgressDialog from the
 * result stream on the main thread.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.protocol.FTPManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * 로그파일 내보내기 다이얼로그
 * 기간(yyyyMMdd)의 로그파일을 기기(Download/KOVAN)에 저장하거나 SFTP 로그 서버로 전송한다.
 * 두 작업 모두 PasswordDialog 비밀번호 확인 후 진행한다.
 */
public class LogfileDownloadDialog extends Dialog {
    private final EditText startDateEditText;
    private final EditText endDateEditText;

    public LogfileDownloadDialog(Context context) {
        super(context);
        setContentView(R.layout.logfile_download_dialog);
        // Makes the dialog fill the whole window instead of using the default dialog size.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // 로그파일명(VPOS_yyyyMMdd.txt)과 같은 형식으로 오늘 날짜를 기본 기간으로 둔다.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        startDateEditText = findViewById(R.id.startDateEditText);
        endDateEditText = findViewById(R.id.endDateEditText);
        startDateEditText.setText(today);
        endDateEditText.setText(today);

        // Each action passes its job as a method reference, so the same file lookup and password
        // check guard both the download and the upload.
        findViewById(R.id.downloadButton).setOnClickListener(v -> checkPassword(this::downloadFiles));
        findViewById(R.id.transferButton).setOnClickListener(v -> checkPassword(this::transferFiles));
        findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());
    }

    /**
     * The list is built from the date text at click time and before any password prompt, so an
     * empty range is refused without asking for a password. The same list reaches the job even if
     * the fields are edited while the password dialog is open.
     */
    private void checkPassword(Consumer<List<String>> job) {
        List<String> fileList = AppLogManager.GetLogFileList(getContext(), startDateEditText.getText().toString(), endDateEditText.getText().toString());
        if (fileList.isEmpty()) {
            new CommonDialog(getContext(), "해당 기간의 로그파일이 없습니다.", "error", "확인", null).show();
            return;
        }
        // A one-element array lets the success lambda reach the dialog it is being passed to,
        // because a local variable cannot be read from a lambda inside its own initializer.
        PasswordDialog[] passwordDialog = new PasswordDialog[1];
        passwordDialog[0] = new PasswordDialog(getContext(), v -> {
            // The password dialog is unloaded before the job runs, so the job's result or progress
            // dialog opens on its own. The second callback only shows the mismatch message and
            // never runs the job.
            passwordDialog[0].Unload();
            job.accept(fileList);
        }, v -> new CommonDialog(getContext(), "비밀번호가 일치하지 않습니다.", "error", "확인", null).show());
        passwordDialog[0].show();
    }

    /**
     * Each file is copied on its own, and a failed copy only leaves the count lower. For example,
     * with 3 files and one failure the message reads 2/3.
     */
    private void downloadFiles(List<String> fileList) {
        int successCount = 0;
        for (String filename : fileList) {
            if (AppLogManager.DownloadLogData(getContext(), filename)) successCount++;
        }
        new CommonDialog(getContext(), "로그파일 " + successCount + "/" + fileList.size() + "건을 Download/KOVAN 폴더에 저장하였습니다.", "", "확인", null).show();
    }

    private void transferFiles(List<String> fileList) {
        File[] files = new File[fileList.size()];
        // Each name is resolved inside the app's private files directory with getFileStreamPath.
        for (int i = 0; i < files.length; i++) files[i] = getContext().getFileStreamPath(fileList.get(i));

        // 로그 서버 주소와 계정은 설정값으로 읽는다 (코드에 주소가 없어 기본값은 비어 있음, 비밀번호 기본값은 상수).
        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        // The port is parsed from a stored string and falls back to 22. A non-numeric value throws
        // NumberFormatException here, before the progress dialog is shown.
        FTPManager ftpManager = new FTPManager(pref.GetString("ConfigInfo", "log_server_ip", ""),
                Integer.parseInt(pref.GetString("ConfigInfo", "log_server_port", "22")),
                pref.GetString("ConfigInfo", "log_server_id", ""),
                pref.GetString("ConfigInfo", "log_server_password", Constants.LOGFILE_TRANSFER_PASSWORD), getContext());

        // The progress dialog is sized to the number of files, so each result string advances it
        // by one.
        TransferProgressDialog progressDialog = new TransferProgressDialog(getContext(), files.length, null);
        progressDialog.show();
        // The remote directory is the store tid under the server root, for example "/1234567890".
        // observeOn moves results to the main thread for the view updates. doFinally disconnects
        // after completion, after an error, or on disposal.
        ftpManager.transferFile(files, "/" + pref.GetString("StoreInfo", "store_tid", ""))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(ftpManager::disconnect)
                .subscribe(result -> {
                    LogcatManager.ShowLogcat(Log.DEBUG, "로그파일 전송: " + result);
                    // A result starting with "Y" counts as a success, and any other result as a
                    // failure.
                    progressDialog.setCount(result.startsWith("Y"));
                }, error -> progressDialog.setResult(error.getMessage()),
                        () -> progressDialog.setResult("로그파일 전송을 완료하였습니다."));
    }
}
