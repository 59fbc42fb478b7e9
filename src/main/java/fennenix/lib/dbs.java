package fennenix.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

/**
 * For developer. This is debug dialog utilities.
 */
public class dbs
{
  /**
   * Debug Toast
   * @param context  Context
   * @param message  Message
   */
  public static void dbt(Context context, String message)
  {
    dbt(context, message, 1.5);
  }




  /**
   * Debug Toast
   * @param context  Context
   * @param message  Message
   * @param time     Duration
   */
  public static void dbt(Context context, String message, double time)
  {
    KDialog.splash(context, message, time, true);
  }




  /**
   * Debug File output
   * @param msg  Message
   */
  public static void dbf(String msg)
  {
    dbf(Environment.getExternalStorageDirectory().getPath() + "/#dbs.txt", msg);
  }




  /**
   * Debug File output
   * @param fp   File path
   * @param msg  Message
   */
  public static void dbf(String fp, String msg)
  {
    // A null path falls back to the default file on external storage.
    if (fp == null)
      dbf(msg);
    else
      try
      {
        File f = new File(fp);
    
        // A null message deletes the log file instead of writing.
        if (msg == null)
          f.delete();
        else
        {
          // Appends one line with CRLF ending; any error, such as missing storage permission, is
          // silently dropped, and the file is closed either way.
          try (FileWriter w = new FileWriter(f, true))
          {
            w.write(msg + "\r\n");
          }
        }
      }
      catch(Exception ex)
      {
      }
  }




  /**
   * Sends the message to the fennenix.text app, if installed.
   * @param context  Context
   * @param message  Message
   */
  public static void dbl(Context context, String message)
  {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage("fennenix.text");

    // Nothing happens when the receiving app is not installed.
    if (intent != null)
    {
      intent.putExtra("DBS", message);
      intent.putExtra("FROM", context.getPackageName());
      context.startActivity(intent);
    }
  }
}
