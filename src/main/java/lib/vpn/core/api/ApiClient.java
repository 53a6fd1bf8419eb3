/*
 * Posts an ApiRequest's form body to its URL on a new thread and parses the JSON reply with Gson
 * as an ApiResponse of the callback's data type. It then posts one callback call to the main
 * looper. The data type is found once, before the thread starts, by reflecting on the callback's
 * class.
 */
package lib.vpn.core.api;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

import lib.vpn.core.util.LogUtil;

/** Sends a request off the main thread and answers the callback on the main thread. */
public class ApiClient {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void send(final ApiRequest request, final ApiCallback<T> callback) {
        final Type type = TypeToken.getParameterized(ApiResponse.class, dataType(callback.getClass())).getType();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse<T> response = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(request.getBody().getBytes("UTF-8"));
                    out.close();
                    InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    // An HTTP error status makes getInputStream throw, so that case also ends as
                    // onFailure.
                    response = new Gson().fromJson(in, type);
                    in.close();
                } catch (Exception e) {
                    LogUtil.log("api " + request.getUrl() + ": " + e);
                }
                // response stays null when any step throws or the body is empty. A parsed response
                // reaches onResponse even when its success flag is false.
                final ApiResponse<T> result = response;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) callback.onFailure();
                        else callback.onResponse(result);
                    }
                });
            }
        }).start();
    }

    /** The T of the ApiCallback<T> that the callback's class implements. */
    private static Type dataType(Class<?> c) {
        // Walks up from the callback's class through its superclasses, checking only the
        // interfaces each one names directly. An anonymous new ApiCallback<Server>() {} yields
        // Server. A raw implementation, or one through a sub-interface, falls through to Object,
        // so Gson parses data into its generic maps and lists.
        for (; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == ApiCallback.class) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
        }
        return Object.class;
    }
}
