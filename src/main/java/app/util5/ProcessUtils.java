/*
 * Finds the name of the current process, first from the platform API or a reflective call, then
 * from the process's own command line under /proc if that yields nothing. getProcessName chains
 * the two lookups, and each lookup returns null rather than throwing when it fails.
 */
package app.util5;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class ProcessUtils
{
    public static String getProcessName(Context context)
    {
        {
            String tmp = getProcessNameByReflection(context);
            
            // A null or empty result counts as failure, so the /proc reading is tried next.
            if(!TextUtils.isEmpty(tmp))
            {
                return tmp;
            }
        }
        return getProcessNameFromProc();
    }
    
    @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
    public static String getProcessNameByReflection(Context context)
    {
        // From API 28 on, the public Application.getProcessName() gives the name directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            return Application.getProcessName();
        }
        do
        {
            // Before Android P the name is only available through the hidden ActivityThread API
            try
            {
                Class<?> clazz = Class.forName(
                        "android.app.ActivityThread",
                        true,
                        Application.class.getClassLoader());
                @SuppressLint("DiscouragedPrivateApi")
                Method method = clazz.getDeclaredMethod("currentProcessName");
                method.setAccessible(true);
                Object obj = method.invoke(null);
                // Any result that is not a CharSequence, including null, is reported as null; any
                // reflection failure is printed and also returns null.
                return obj instanceof CharSequence ? obj.toString() : null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        while(false);
    }
    
    public static String getProcessNameFromProc()
    {
        FileInputStream in = null;
        try
        {
            do
            {
                in = new FileInputStream("/proc/self/cmdline");
                // At most 256 bytes are kept, so a longer name is cut there; the loop also stops
                // at end of file, where read returns -1.
                byte[] buffer = new byte[256];
                int len = 0;
                int b;
                // The command line is NUL-terminated; read up to the first zero byte
                while((b = in.read()) > 0 && len < buffer.length)
                {
                    buffer[len++] = (byte) b;
                }
                // An empty command line, for example when the first byte is zero, gives null
                // rather than an empty string.
                if(len > 0)
                {
                    String s = new String(buffer, 0, len, Charset.forName("UTF-8"));
                    return s;
                }
                return null;
            }
            while(false);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // The stream is closed on every path, including the returns inside the try.
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
