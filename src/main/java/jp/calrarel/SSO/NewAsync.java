/*
 * Sends one access-log record to an HTTPS endpoint in the background as a URL-encoded POST form
 * and records the outcome in the two-element strReturn array. doInBackground takes the target URL,
 * the User-Agent and sixteen field values in a fixed positional order. It sets a process-wide
 * proxy Authenticator when proxy details are present and opens the connection with an SSLContext
 * from setSSLContext. It then writes the form and reads the body on status 200. strReturn[0] holds
 * "0" for success, the HTTP status for other responses, or "9" for any exception. strReturn[1]
 * holds the body or an error text.
 */
package jp.calrarel.SSO;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.SSOX509TrustManager;

public class NewAsync extends AsyncTask<String,Integer,String> {

    private static int API = android.os.Build.VERSION.SDK_INT;
    private static final String EOL = "\r\n";

    /**
     * Filled only by doInBackground: index 0 is the result code and index 1 the response body or
     * error message. Callers must read it here, since the task itself returns an empty string.
     */
    String[] strReturn = new String[2];
    /**
     * Supplies host, user and password for proxy authentication; must not be null, since
     * doInBackground calls its getters unconditionally.
     */
    ProxyInformation proxy;

    public NewAsync(ProxyInformation _proxy) {

        super();
        this.proxy = _proxy;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String result) {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected String doInBackground(String... params) {

        try{

            // At least 18 params are needed, because index 17 is read below.
            String postURL = params[0];
            // The map keys are fixed, but the positions are not in key order: for example,
            // query_string comes from params[15] and method from params[16]. Any caller must
            // follow this exact mapping.
            String postUA = params[1];
            Map<String,String> props	= new HashMap<String,String>();
            props.put("uid", params[2]);
            props.put("ck", params[3]);
            props.put("appid", params[4]);
            props.put("operator_unique_id", params[5]);
            props.put("access_date", params[6]);
            props.put("access_time", params[7]);
            props.put("access_url", params[8]);
            props.put("referrer", params[9]);
            props.put("method", params[16]);
            props.put("query_string", params[15]);
            props.put("application_id", params[10]);
            props.put("http_status", params[11]);
            props.put("encrypto_mode", params[12]);
            props.put("time_taken", params[13]);
            props.put("user_agent", params[14]);
            props.put("app_version", params[17]);
            // These two entries are constant, so the form always carries eighteen fields.
            props.put("output_format",		"XML");
            props.put("target_type", 		"android");
            HttpsURLConnection con = null;
            BufferedReader reader = null;

            try {
                // Authenticator.setDefault replaces the JVM-wide authenticator, so it affects
                // every later connection in the process. It is installed only when both host and
                // user are non-empty.
                if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
                    Authenticator.setDefault(
                            new Authenticator() {
                                @Override
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
                                }
                            }
                    );
                }
                URL url = new URL(postURL);

                // The cast assumes postURL uses https; an http URL yields a different connection
                // class, and the ClassCastException is caught by the outer handler as code "9".
                con = (HttpsURLConnection) url.openConnection();

                SSLContext sslcontext = setSSLContext();

                con.setUseCaches(false);
                // Read timeout of 40000 ms, i.e. 40 seconds; no connect timeout is set here.
                con.setReadTimeout(40000);
                con.setRequestMethod("POST");
                con.setRequestProperty("User-Agent", postUA);

                //----------------------------------------------------------------------------------------
                Iterator<Map.Entry<String,String>> it	= props.entrySet().iterator();
                String	sParams	= "";

                // HashMap iteration order is unspecified, so field order in the body can vary.
                // Null values are sent as empty strings, never as "null".
                while(it.hasNext()){
                    Map.Entry<String,String> mapEntry	= it.next();
                    String oneValue = mapEntry.getValue();
                    if(oneValue == null){ oneValue = ""; }
                    oneValue = CommonFunction.URLEncode(oneValue, "UTF-8");
                    sParams	+= "&" + mapEntry.getKey() +"="+ oneValue;
                }

                // The map always holds eighteen entries, so the string is never empty here. For
                // example, "&a=1&b=2" becomes "a=1&b=2".
                sParams	= sParams.substring(1); //左端の&を刈り取る
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Length", Integer.toString(sParams.length()));
                // Must be set before getOutputStream, which opens the connection.
                con.setSSLSocketFactory(sslcontext.getSocketFactory());
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(sParams);
                out.close();

                int status = con.getResponseCode();
                if (status == 200) {
                    StringBuilder sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line;
                    // Each line is re-terminated with CRLF, so the stored body also ends with CRLF
                    // even if the server's last line had none.
                    while ((line = reader.readLine()) != null) {
                        sb.append(String.format("%s%s", line, EOL));
                    }

                    strReturn[0] = "0";
                    strReturn[1] = sb.toString();
                } else {
                    //200以外のレスポンス
                    if (status == 0) {
                        status = -1;
                    }
                    strReturn[0] = status+"";
                    strReturn[1] = "HTTP_STATUS_ERROR:" + String.valueOf(status);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                CommonFunction.GenerateLog(e.getMessage());
                strReturn[0] = "9";
                strReturn[1] = "HTTP_CATCH:"+e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                CommonFunction.GenerateLog(e.getMessage());
                strReturn[0] = "9";
                strReturn[1] = "HTTP_CATCH:"+e.getMessage();
            } finally {
                // Runs for success and failure alike, so the reader and the connection are
                // released whichever branch set strReturn.
                if(reader != null){
                    try{
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }

        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
            strReturn[0] = "9";
            strReturn[1] = "HTTP_CATCH:"+e.getMessage();
        }

        return "";
    }

    /**
     * Builds an "SSL" context whose only trust manager is an SSOX509TrustManager built with null,
     * with no key managers and a fresh SecureRandom. If any listed exception occurs it returns
     * null, and the caller's getSocketFactory call then throws into its outer catch.
     */
    public SSLContext setSSLContext() {
        TrustManager tm[] = null;
        SSLContext ssl = null;
        try {
            tm	= new TrustManager[] {new SSOX509TrustManager(null)};
            ssl = SSLContext.getInstance("SSL");
            ssl.init(null, tm, new java.security.SecureRandom());

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }
        return ssl;
    }
}
