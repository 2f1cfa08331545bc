/*
 * Static helpers used by the manager: a shared logger, the process name for the cache file name, a
 * connectivity check, a JSON POST and whole-file read and write. postJson folds every outcome into
 * an ApiResponse code that refreshToken and fetchVariants test before parsing: 0 with a body, 1
 * for a bare "{}", -1 for an empty body or any exception. The TLS socket factory is built on the
 * first HTTPS call and reused by later calls.
 */
package app.abtest;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.abtest.support.TlsSetup;

import com.transsion.core.log.ObjectLogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AbTestUtils {

    public static ObjectLogUtils log = new ObjectLogUtils.Builder().setGlobalTag("ABTest")
            .setLogHeadSwitch(true).setBorderSwitch(false).create();

    /**
     * On API 28 and up, the platform call is used. Below that, it scans the running processes for
     * this pid. If nothing is found or a call throws, it falls back to the package name, so the
     * result is never empty.
     */
    public static String getProcessName(Context context) {
        String processName = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                int pid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am
                        .getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                        if (info.pid == pid) {
                            processName = info.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(processName)) {
            processName = context.getPackageName();
        }
        return processName;
    }

    /**
     * On API 23 and up, it returns true only when the active network has a Wi-Fi, cellular,
     * Ethernet or VPN transport; whether that network reaches the internet is not checked. Older
     * versions ask whether the active network is connected. A missing service or an exception
     * gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == manager) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = manager.getActiveNetwork();
                if (null != activeNetwork) {
                    NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(activeNetwork);
                    if (null != networkCapabilities &&
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                            )) {
                        return true;
                    }
                }
            } else {
                //此处需要添加ACCESS_NETWORK_STATE权限
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (null == networkInfo) {
                    return false;
                }
                if (networkInfo.isConnected()) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Stays null if the TLS setup yields no context. That connection then keeps the platform's
     * default factory, and the next HTTPS call tries again.
     */
    public static SSLSocketFactory sslSocketFactory = null;

    public static ApiResponse<String> postJson(String apiUrl, String jsonString, String token) {

        log.d("begin net connect: " + apiUrl);
        // Returned unchanged when anything in the try throws, for example a connect timeout or an
        // unknown host.
        ApiResponse<String> apiResponse = new ApiResponse<>(-1, null);
        HttpURLConnection connection = null;
        InputStream stream = null;
        BufferedReader reader = null;
        // A null body is sent as empty, and Content-Length counts UTF-8 bytes; for example "{}"
        // gives 2.
        if (null == jsonString) {
            jsonString = "";
        }
        int statusCode = -1;
        try {
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection) {
                if (sslSocketFactory == null) {
                    SSLContext sslContext = TlsSetup.getSslContext();
                    if (null != sslContext) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if (null != sslSocketFactory) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(TlsSetup.hostnameVerifier);
                }
            }
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(jsonString.getBytes(Charset.forName("UTF-8")).length));
            // A null token, as in the token request itself, sends no Authorization header.
            if (null != token) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            connection.setRequestMethod("POST");
            // Waits at most 30 s to connect and 20 s between reads; a timeout lands in the catch
            // and gives -1.
            connection.setReadTimeout(20 * 1000);
            connection.setConnectTimeout(30 * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            PrintWriter out = new PrintWriter(connection.getOutputStream());
            out.write(jsonString);
            out.flush();
            out.close();

            statusCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            log.i("url:" + apiUrl + " code:" + statusCode + " " + responseMessage);

            // Lines are joined without separators. A body of exactly "{}" gives code 1 with no
            // body, an empty body gives -1, and anything else gives 0.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String result = buffer.toString();
                if (TextUtils.equals("{}", result)) {
                    apiResponse = new ApiResponse<>(1, null);
                } else if (TextUtils.isEmpty(result)) {
                    apiResponse = new ApiResponse<>(-1, null);
                } else {
                    apiResponse = new ApiResponse<>(0, result);
                }
            } else {
                // A non-200 reply still returns code 0 with the error body, so callers must check
                // the JSON status. A null error stream throws inside the try and leaves the -1
                // default.
                stream = connection.getErrorStream();
                reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String result = buffer.toString();
                apiResponse = new ApiResponse<>(0, result);
            }
        } catch (Throwable throwable) {
            log.e(Log.getStackTraceString(throwable));
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (Throwable throwable) {
                    log.e(Log.getStackTraceString(throwable));
                }
            }
            if (null != stream) {
                try {
                    stream.close();
                } catch (Throwable throwable) {
                    log.e(Log.getStackTraceString(throwable));
                }
            }
            if (null != connection) {
                connection.disconnect();
            }
        }
        return apiResponse;
    }

    /**
     * Overwrites the file with the string's bytes in the platform default charset; failures are
     * only logged.
     */
    public static void writeFile(String filePath, String content) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            fos.write(content.getBytes());
        } catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        } finally {
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }

    }

    /**
     * Returns "" for a null or missing file or a read error. Otherwise it reads the file in one
     * read call sized by available().
     */
    public static String readFile(File file) {
        FileInputStream fis = null;
        if(null == file) {
            return "";
        }
        try {
            if (!file.exists()) {
                return "";
            }
            fis = new FileInputStream(file);
            byte[] temp = new byte[fis.available()];
            fis.read(temp);
            return new String(temp);
        }catch (Exception e) {
            log.e(Log.getStackTraceString(e));
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                //ignore
            }
        }
        return "";
    }

}
