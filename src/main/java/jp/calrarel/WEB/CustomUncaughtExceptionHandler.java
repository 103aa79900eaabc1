/*
 * Saves the stack trace of an uncaught exception in the private "CalrarelSecurityBrowser"
 * preferences under "exStackTrace", then hands the exception to the handler that was the default
 * when this object was constructed.
 */
package jp.calrarel.WEB;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    //UncaughtExceptionの発生時にTraceInfoをファイルに保存する自作クラス
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    private Context mContext;

    public CustomUncaughtExceptionHandler(Context context)
    {
        mContext = context;
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * UncaughtException処理時に呼び出されるメソッド
     * @param ex 例外情報TraceInfo
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        StringWriter error = new StringWriter();
        // The trace is turned into a string and stored with commit(), which writes synchronously,
        // so it is saved before the default handler runs.
        ex.printStackTrace(new PrintWriter(error));
        //スタックトレースを保存する
        mContext.getSharedPreferences("CalrarelSecurityBrowser", Context.MODE_PRIVATE).edit()
                .putString("exStackTrace",error.toString()).commit();
        //デフォルトのUncaughtExceptionHandlerへ処理を委譲する
        mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }
}
