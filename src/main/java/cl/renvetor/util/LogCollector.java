/*
 * Gathers diagnostic logs and sends them by e-mail as file attachments. collectAndSendLog builds
 * extra logcat arguments from the format and filter fields. With a throwable it works
 * synchronously on the calling thread and appends the exception chain. Otherwise it runs a
 * CollectLogTask that shows a progress dialog, collects in the background and toasts the result.
 * Both paths read logcat and fetch the application log stream from the app's log storage by
 * blocking on a callback. They then write both logs into the cache directory and hand them to a
 * mail sender. handleSystemLog only opens an input activity for the user's message.
 */
package cl.renvetor.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import cl.renvetor.R;
import cl.renvetor.VippieApplication;
import cl.renvetor.service.xmpp.Util;
import cl.renvetor.util.mail.JalvaTraMailSender;

import com.jalvatra.logstorage.FileLogStorage;
import com.jalvatra.logstorage.ILogInputStreamHandler;
import com.jalvatra.logstorage.ILogStorage;
import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

public class LogCollector {
    /**
     * Interface describing aspects of sending e-mail.
     */
    public interface IMailSender {
        /**
         * Sets body of the message.
         */
        IMailSender setBody(String message);

        /**
         * Adds file to be send with the message. It will be added into resulted message automatically.
         */
        IMailSender addAttachment(File file) throws Exception;

        /**
         * Sets e-mail address of the message sender.
         */
        IMailSender setSenderEmail(String email);

        /**
         * Sends message. This might be resource-consuming, so it should be done in background thread.
         */
        boolean send(boolean acknoledge);
    }

    /**
     * Defines file name for local log file.
     */
    public static final String LOG_FILE = "system_log.txt";

    /**
     * Defines maximum length of the log message in characters.
     */
    private static final int MAX_LOG_MESSAGE_LENGTH = 500000;

    /**
     * Joins the collected logcat lines; StringBuilderLineReader later splits that text on "\n"
     * only.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private CollectLogTask mCollectLogTask;
    private ProgressDialogCreator mProgressDialogCreator;
    private String mFormat;
    private String[] mFilterSpecs;
    private LogStorageStreamHandler mLogStorageStreamHandler;

    /**
     * Collects system log into local cache directory as a text file. And sends it to defined recipients.
     */
    public void collectAndSendLog(String email, String message) {
        collectAndSendLog((Throwable) null, email, message);
    }

    public void collectAndSendLog(Throwable uncaughtException, String email, String message) {
        ArrayList<String> logcatParams = new ArrayList<String>();

        // These extra arguments are appended after the fixed logcat command, so a format given
        // here follows the built-in "-v time".
        if (mFormat != null) {
            logcatParams.add("-v");
            logcatParams.add(mFormat);
        }

        if (mFilterSpecs != null) {
            for (String filterSpec : mFilterSpecs) {
                logcatParams.add(filterSpec);
            }
        }

        // With an exception, everything runs on the caller's thread, including the wait for the
        // storage stream and the mail send, and the send is flagged as a crash log. Exceptions
        // from handleLogs are logged, not rethrown.
        if (uncaughtException != null) {
            StringBuilder log = collectLogcatLog(logcatParams);
            appendThrowableInfoToLog(uncaughtException, log);
            InputStream appLog = getLogStorageStream();
            try {
                handleLogs(log, appLog, email, message, true);
            } catch (Exception e) {
                Log.e(e);
            }
        } else {
            // Without an exception the work moves to an AsyncTask. The reference is kept so that
            // cancelling the progress dialog can stop it.
            mCollectLogTask = (CollectLogTask) new CollectLogTask(email, message).execute(logcatParams);
        }
    }

    private void appendThrowableInfoToLog(Throwable t, StringBuilder log) {
        appendThrowableMessage(t, log);
        // Actual stack trace.
        log.append("Stack trace: ");
        log.append(LINE_SEPARATOR);
        appendStackTrace(t, log);

        // Information about cause(s)
        while ((t = t.getCause()) != null) {
            appendThrowableMessage(t, log);
            appendStackTrace(t, log);
        }
    }

    private void appendThrowableMessage(Throwable t, StringBuilder log) {
        log.append(LINE_SEPARATOR);
        log.append(t);
        log.append(LINE_SEPARATOR);
    }

    private void appendStackTrace(Throwable t, StringBuilder log) {
        StackTraceElement[] elements = t.getStackTrace();
        if (elements != null) {
            for (StackTraceElement el : elements) {
                log.append(el.toString());
                log.append(LINE_SEPARATOR);
            }
        }
    }

    /**
     * Returns null unless the storage is a FileLogStorage, and also when the request fails; the
     * caller then attaches only the system log.
     */
    private InputStream getLogStorageStream() {
        ILogStorage storage = VippieApplication.getLogStorage();
        if (storage instanceof FileLogStorage) {
            // Log storage must be flushed manually in order
            // to have actual logs here.
            storage.flush();
            // Wait until the storage delivers its input stream.
            synchronized (this) {
                try {
                    // The handler notifies on this collector. Both callbacks set requestExecuted
                    // before notifyAll, and the loop re-checks it, so a spurious wakeup does not
                    // return before the storage has answered.
                    mLogStorageStreamHandler = new LogStorageStreamHandler(this);
                    storage.requestLogInputStream(mLogStorageStreamHandler);
                    while (!mLogStorageStreamHandler.requestExecuted) {
                        // wait releases this object's monitor, which the handler must enter for
                        // notifyAll. A storage that never calls back leaves this thread blocked.
                        wait();
                    }

                    // Null when the storage reported an exception instead of a stream.
                    InputStream inputStream = mLogStorageStreamHandler.inputStream;
                    mLogStorageStreamHandler = null;
                    return inputStream;
                } catch (Exception e) {
                    Log.w("Log storage input stream request failed: " + e);
                }
            }
        }

        return null;
    }

    /**
     * Collects and stores actual system log.
     */
    private StringBuilder collectLogcatLog(ArrayList<String>... params) {
        final StringBuilder log = new StringBuilder();

        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            // -d dumps the current buffer and exits, so the read loop below reaches end of stream;
            // without it logcat would keep streaming.
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("time");
            // These filter specs keep the three named tags at the given levels, and *:S silences
            // every other tag.
            commandLine.add("ActivityManager:I");
            commandLine.add("PJSIP:D");
            commandLine.add("Vippie:D");
            commandLine.add("*:S");

            ArrayList<String> arguments = (params != null && params.length > 0) ? params[0] : null;
            if (arguments != null) {
                commandLine.addAll(arguments);
            }

            String[] progArray = new String[commandLine.size()];
            commandLine.toArray(progArray);

            Process process = Runtime.getRuntime().exec(progArray);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(LINE_SEPARATOR);
            }
            adjustLog(log);
        } catch (final IOException e) {
            Log.e("CollectLogTask.doInBackground failed", e);
        }

        return log;
    }

    private void adjustLog(StringBuilder log) {
        // Keeps only the last MAX_LOG_MESSAGE_LENGTH characters and drops the oldest. For 600000
        // characters keepOffset is 100000, so the first 100000 are deleted, which can cut the
        // first kept line part way through.
        int keepOffset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
        if (keepOffset > 0) {
            log.delete(0, keepOffset);
        }
    }

    void cancellCollectTask() {
        // Only a running task is cancelled; a pending or finished task keeps its reference. After
        // cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no toast is
        // shown.
        if ((mCollectLogTask != null) && (mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING)) {
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    /**
     * Collects and returns data that should be included in the message to be sent via mail.
     */
    private String prepareAdditionalInfo() {
        final Context context = VippieApplication.getContext();

        StringBuffer buffer = new StringBuffer();
        String userId = VippieApplication.getSettings().getUserName();
        // A missing user name is written as "not available" rather than null.
        buffer.append(String.format("ID: %s", new Object[] { userId != null ? userId : "not available" })).append(
                LINE_SEPARATOR);
        buffer.append(String.format("Date: %s", new Object[] { new Date() })).append(LINE_SEPARATOR);
        buffer.append(String.format("Device: %s (%s)", new Object[] { Build.MODEL, Build.VERSION.RELEASE }))
                .append(LINE_SEPARATOR);
        buffer.append(String.format("Package version: %s", new Object[] { getVersionNumber(context) }));

        return buffer.toString();
    }

    private static String getVersionNumber(Context context) {
        // Falls back to "?" when the package lookup fails.
        String version = "?";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    /**
     * Tries to send prepared system/application log by e-mail.
     */
    private boolean handleLogs(StringBuilder sysLog, InputStream appLog, String email, String message, boolean crashLog)
            throws Exception {
        final IMailSender sendStrategy = getDefaultSendStrategy();
        // Returns false without writing any files when no sender is available.
        if (sendStrategy == null) {
            return false;
        }

        if (message != null) {
            sendStrategy.setBody(message);
        }
        if (!Util.isNullOrEmpty(email)) {
            sendStrategy.setSenderEmail(email);
        }

        // Both attachments use fixed names in the cache directory, so each send overwrites the
        // files from the previous one.
        String systemLogPath = getLogFilePathInLocalCache("sys_log.txt");
        File systemLogFile = writeSystemLogToFile(sysLog, systemLogPath);
        if (systemLogFile != null) {
            sendStrategy.addAttachment(systemLogFile);
        }

        if (appLog != null) {
            String appLogPath = getLogFilePathInLocalCache("app_log.txt");
            File applicationLogFile = writeApplicationLogToFile(appLog, appLogPath);
            if (applicationLogFile != null) {
                sendStrategy.addAttachment(applicationLogFile);
            }
        }

        // crashLog is passed through unchanged as send's acknoledge argument; this class does not
        // interpret it.
        return sendStrategy.send(crashLog);
    }

    /**
     * Copies in 10 KB chunks and always closes the input stream. A read or write failure is only
     * logged, and the file object is returned regardless.
     */
    private File writeApplicationLogToFile(InputStream log, String filePath) {
        File file = new File(filePath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[10240];
            int count;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((count = log.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.w(e);
        } finally {
            try {
                log.close();
            } catch (Exception e) {
                // Do nothing.
            }

            try {
                out.close();
            } catch (Exception e) {
                // Do nothing.
            }
        }
        return file;
    }

    /**
     * Writes the device and user header first, then the collected log line by line with "\n"
     * endings.
     */
    private File writeSystemLogToFile(StringBuilder log, String filePath) {
        File file = new File(filePath);
        BufferedWriter writer = null;
        StringBuilderLineReader lineReader = new StringBuilderLineReader(log);

        try {
            writer = new BufferedWriter(new FileWriter(file));
            writeAdditionalInfo(writer);

            String line;
            while ((line = lineReader.readLine()) != null) {
                writer.write(line);
                writer.write("\n");
            }
        } catch (Exception e) {
            Log.w(e);
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                // Do nothing
            }

        }
        return file;
    }

    private void writeAdditionalInfo(BufferedWriter writer) throws IOException {
        String additionalInfo = prepareAdditionalInfo();
        // Blank lines before and after set the header apart from the log lines that follow.
        writer.newLine();
        writer.write(additionalInfo);
        writer.newLine();
        writer.newLine();
    }

    private static String getLogFilePathInLocalCache(String fileName) {
        Context context = VippieApplication.getContext();
        return context.getCacheDir() + File.separator + fileName;
    }

    private IMailSender getDefaultSendStrategy() {
        // A new sender is built for each send. The recipient string is split on semicolons, so one
        // value can name several addresses.
        return !isSmtpConfigurationValid() ? null : new JalvaTraMailSender().setHost("smtp.mail.example")
                .setUsername("watchdog@mail.example").setPassword("<SMTP_PASSWORD>")
                .setFrom("reports@mail.example").setTo("recipient@mail.example".split(";"));
    }

    private boolean isSmtpConfigurationValid() {
        return !(StringUtils.isNullOrEmpty("smtp.mail.example")
                || StringUtils.isNullOrEmpty("watchdog@mail.example")
                || StringUtils.isNullOrEmpty("reports@mail.example")
                || StringUtils.isNullOrEmpty("recipient@mail.example"));
    }

    /**
     * Synchronized with dismissProgressDialog, so threads calling either method see the same
     * creator. A dialog is created and shown only while the creator field is still null.
     */
    private synchronized void showProgressDialog(Context context) {
        if (mProgressDialogCreator == null) {
            mProgressDialogCreator = new ProgressDialogCreator();
            GlobalDialog.show(mProgressDialogCreator);
        }
    }

    public synchronized void dismissProgressDialog() {
        if (mProgressDialogCreator != null) {
            mProgressDialogCreator.dismiss();
        }
    }

    private void showToast(int messageResId) {
        Toast.makeText(VippieApplication.getContext(), messageResId, Toast.LENGTH_LONG).show();
    }

    private class ProgressDialogCreator implements GlobalDialog.IDialogCreator {
        private ProgressDialog mProgressDialog;

        @Override
        public Dialog create(Context context) {
            // The dialog is built once per creator, so repeated create calls return the same
            // instance.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(context.getString(R.string.log_progres_message));
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the background collection if it is still
                        // running.
                        cancellCollectTask();
                    }
                });
            }
            return mProgressDialog;
        }

        @Override
        public DialogInterface.OnDismissListener getUsedDismissListener() {
            return null;
        }

        public void dismiss() {
            if (mProgressDialog != null) {
                // A failure here, such as a window that is already gone, is only logged.
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("Dismissing log progress dialog failed");
                }
            }
        }
    }

    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        private String mEmail;
        private String mMessage;

        public CollectLogTask(String email, String message) {
            mEmail = email;
            mMessage = message;
        }

        @Override
        protected void onPreExecute() {
            final Context context = VippieApplication.getContext();
            // onPreExecute runs on the thread that called execute, before the background work
            // starts.
            showProgressDialog(context);
        }

        @Override
        protected Boolean doInBackground(ArrayList<String>... params) {
            Log.v("Started log collecting...");
            // params holds the single logcat argument list that was passed to execute.
            StringBuilder log = collectLogcatLog(params);
            InputStream appLog = getLogStorageStream();
            Log.v("Log collected");
            Boolean b;
            try {
                b = handleLogs(log, appLog, mEmail, mMessage, false);
            } catch (Exception e) {
                Log.w(e);
                b = false;
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread after doInBackground. success is never null, because
            // doInBackground turns errors into false.
            dismissProgressDialog();

            if (success) {
                showToast(R.string.log_sent_message);
            } else {
                showToast(R.string.log_error_message);
            }
        }

    }

    /**
     * Reads lines from the StringBuilder in place, splitting on "\n". A last line without a
     * newline is still returned, and null marks the end.
     */
    private static class StringBuilderLineReader {
        private static final String LINE_SEPARATOR = "\n";
        private static final int LINE_SEPARATOR_LENGTH = LINE_SEPARATOR.length();
        private StringBuilder mBuilder;
        private int mOffset;

        public StringBuilderLineReader(StringBuilder builder) {
            mBuilder = builder;
        }

        public String readLine() {
            String line = null;
            if (mOffset < mBuilder.length()) {
                int lineEnd = mBuilder.indexOf(LINE_SEPARATOR, mOffset);
                if (lineEnd >= 0) {
                    line = mBuilder.substring(mOffset, lineEnd);
                    mOffset = lineEnd + LINE_SEPARATOR_LENGTH;
                } else if (mOffset < mBuilder.length()) {
                    line = mBuilder.substring(mOffset);
                    mOffset = mBuilder.length();
                }
            }

            return line;
        }
    }

    /**
     * Stores the delivered stream and wakes the thread waiting in getLogStorageStream. On failure
     * only the flag is set, so the waiting thread gets a null stream.
     */
    private class LogStorageStreamHandler implements ILogInputStreamHandler {
        public InputStream inputStream;
        public boolean requestExecuted;
        private Object mLock;

        public LogStorageStreamHandler(Object lock) {
            mLock = lock;
        }

        @Override
        public void onLogInputStream(ILogStorage storage, InputStream inputStream) {
            requestExecuted = true;
            this.inputStream = inputStream;
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }

        @Override
        public void onLogInputStreamException(ILogStorage storage, Exception exception) {
            requestExecuted = true;
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
    }

    public static String getLogFileName() {
        // Points at the root of external storage, not at the cache directory used for attachments.
        return Environment.getExternalStorageDirectory() + "/" + LOG_FILE;
    }

    /**
     * Collects nothing itself; it only starts LogCollectorInputActivity from the given context.
     */
    public static void handleSystemLog(Context context) {
        showUserMessageInputDialog(context);
    }

    private static void showUserMessageInputDialog(Context context) {
        Intent intent = new Intent(context, LogCollectorInputActivity.class);
        context.startActivity(intent);
    }
}
