/*
 * Writes each log message to its own new text file in a folder on external storage, then shows a
 * short toast. getInstance hands out one shared instance, created on first use. The toast reads
 * the public context field, which this class never assigns.
 */
package app.logger;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class FileLogger {

    public static FileLogger instance;
    public Context context;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static FileLogger getInstance()
    {
        if (instance == null)
        {
            instance = new FileLogger();
        }

        return instance;
    }

    public LogLevel logLevel = LogLevel.DEBUG;

    /**
     * Writes the message to a new timestamped text file on external storage
     */
    public final void writeLog(String message)
    {

        File folder = new File(Environment.getExternalStorageDirectory(), "MyFolder");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The name comes from the current millisecond time, e.g. the prefix plus 1234567890123
        // plus .txt. Two calls in the same millisecond get the same name, and the second call
        // overwrites the first file.
        String fileName = "acme" + System.currentTimeMillis() + ".txt";
        File dest = new File(folder + File.separator + fileName);
        try {
            FileOutputStream fileStream = new FileOutputStream(dest);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileStream);
            outputStreamWriter.append(message);
            outputStreamWriter.close();
            fileStream.close();

            // This runs only after the write succeeds. Any exception from the write or from the
            // toast is caught below and only printed.
            Toast.makeText(context, "Text Updated", Toast.LENGTH_SHORT)
                    .show();

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public enum LogLevel
    {
        DEBUG,
        WARN,
        ERROR
    }
}
