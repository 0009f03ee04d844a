/*
 * Uploads one file named by a content Uri as a multipart POST: the content is first copied to a
 * temporary file, possibly replaced by a resized copy, and sent after form fields built from the
 * caller's key, policy and signature. An AsyncTask runs the file and network steps on a background
 * thread and hands the result to the callback on the main thread. The callback gets a JSONObject
 * with error_code and error_message, or null when any step throws. maxSize and the boundary are
 * static and shared by every upload.
 */
package sh.lilith.lilithforum.common;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithforum.b.BitmapUtils2;
import sh.lilith.lilithforum.b.TempFileUtils;

/**
 * 上传文件用Helper
 */

public final class UploadManager {
    /**
     * Passed as the third argument to BitmapUtils2.resizeAndSave; public and mutable, so a change
     * affects every later upload.
     */
    public static int maxSize = 5760;

    private UploadManager() {}
    /**
     * The instance is created when getInstance first loads this holder class.
     */
    private static final class SingletonHolder {
        private static final UploadManager instance = new UploadManager();
    }
    public final static UploadManager getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Arguments reach runUpload by position as params[0] to params[4], and keyPrefix is sent as
     * the "key" field; by AsyncTask rules execute is called on the main thread.
     */
    public static void upload(String uploadUrl, String accessKeyId,
                              String keyPrefix, String webOssPolicy,
                              String signature, Uri fileUri,
                              UploadCallback callback){
        new UploadTask(callback, fileUri).execute(uploadUrl, accessKeyId, keyPrefix, webOssPolicy, signature);
    }

    public static final class UploadTask extends AsyncTask<String, Void, JSONObject>{
        private UploadCallback callback;
        private Uri fileUri;

        public UploadTask(UploadCallback callback, Uri fileUri) {
            super();
            this.callback = callback;
            this.fileUri = fileUri;
        }

        @Override
        protected final JSONObject doInBackground(String... urls) {
            return runUpload(urls);
        }

        /**
         * Runs on the main thread; callback is called without a null check and gets null whenever
         * runUpload failed.
         */
        @Override
        protected final void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            callback.onResult(jsonObject);
        }

        /**
         * Any exception is printed and becomes a null result; the LinkedHashMap keeps insertion
         * order, which becomes the order of the form parts.
         */
        private JSONObject runUpload(String... params){
            String uploadUrl = params[0];
            String accessKeyId = params[1];
            String webOssDir = params[2];
            String webOssPolicy = params[3];
            String webOssSignature = params[4];
            try{
                Uri fileUri = this.fileUri;
                Map<String, String> params2 = new LinkedHashMap<>();
                params2.put("key", webOssDir);
                params2.put("Content-Disposition", "attachment;filename=" + fileUri.getPath());
                params2.put("OSSAccessKeyId", accessKeyId);
                params2.put("policy", webOssPolicy);
                params2.put("Signature", webOssSignature);

                UploadManager.getInstance();
                // Null when the resolver gives no stream or the copy fails; new File(null) in
                // postMultipart then throws NullPointerException, which also ends as a null
                // result.
                String filePath = UploadManager.copyUriToCache(fileUri);

                return postMultipart(uploadUrl, params2, filePath);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Writes the text parts, then one part named "file", then the closing boundary; any
         * exception is printed and rethrown, and the connection is disconnected on every path.
         */
        private static JSONObject postMultipart(String urlString, Map<String, String> keyValues, String filePath) throws IOException, JSONException {
            HttpURLConnection conn = null;
            try{
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                // 5 s to connect and 30 s for each read.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + WebFormBoundary);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // text
                StringBuffer strBuf = new StringBuffer();
                Iterator<Map.Entry<String, String>> iter = keyValues.entrySet().iterator();
                int i = 0;
                // Null values write no part, and i counts written parts so a CRLF goes only
                // between parts; for example, key "d/", policy null and Signature "s" give two
                // parts with one CRLF before the second boundary.
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String inputName = (String) entry.getKey();
                    String inputValue = (String) entry.getValue();
                    if (inputValue == null) {
                        continue;
                    }
                    if (i > 0) {
                        strBuf.append("\r\n");
                    }
                    strBuf.append("--").append(WebFormBoundary).append("\r\n");
                    strBuf.append("Content-Disposition: form-data; name=\"" + inputName + "\"\r\n\r\n");
                    strBuf.append(inputValue);

                    i++;
                }
                out.write(strBuf.toString().getBytes());
                // file
                File file = new File(filePath);

                // 处理成功则改为上传处理后的临时文件
                String cropPath = TempFileUtils.createTempFilePath(ActivityTracker.getInstance().getActivity());
                // On success the temp file at cropPath is sent, so the filename in the part header
                // is that temp file's name; otherwise the copied original goes out.
                if (BitmapUtils2.resizeAndSave(file.getAbsolutePath(), cropPath, maxSize)) {
                    file = new File(cropPath);
                }

                String filename = file.getName();
                String contentType = "application/octet-stream";
                StringBuffer fileHeader = new StringBuffer();
                // The leading CRLF ends the last text value so the boundary starts on its own
                // line.
                fileHeader.append("\r\n").append("--").append(WebFormBoundary).append("\r\n");
                fileHeader.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n");
                fileHeader.append("Content-Type: " + contentType + "\r\n\r\n");
                out.write(fileHeader.toString().getBytes());
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                int bytes = 0;
                byte[] bufferOut = new byte[1024];
                while ((bytes = in.read(bufferOut)) != -1) {
                    out.write(bufferOut, 0, bytes);	// 写入文件数据
                }
                in.close();
                byte[] endData = ("\r\n--" + WebFormBoundary + "--\r\n").getBytes();
                out.write(endData);
                out.flush();
                out.close();

                // 读取返回数据
                int responseCode = conn.getResponseCode();
                StringBuffer strBuf2 = new StringBuffer();

                JSONObject jsonObj = new JSONObject();
                // Any 2xx status gives error_code 0, every other status 1.
                if(responseCode >= 200 && responseCode < 300) {
                    jsonObj.putOpt("error_code", 0);
                }
                else {
                    jsonObj.putOpt("error_code", 1);
                }

                // error_message holds the raw response body, each line followed by \n, not a
                // parsed JSON value.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strBuf2.append(line).append("\n");
                }
                jsonObj.putOpt("error_message", strBuf2.toString());

                reader.close();

                return jsonObj;
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
            finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public interface UploadCallback{
        void onResult(JSONObject response);
    }

    /**
     * 复制URI指向的内容到临时文件
     * @param inputUri 源URI
     * @return 临时文件路径，失败时为null
     * @throws FileNotFoundException
     */
    public static String copyUriToCache(Uri inputUri) throws FileNotFoundException {
        // Needs ActivityTracker to hold an activity for its ContentResolver; FileNotFoundException
        // from openInputStream reaches the caller.
        ContentResolver cr = ActivityTracker.getInstance().getActivity().getContentResolver();
        InputStream input = cr.openInputStream(inputUri);

        return copyStreamToCache(input);
    }

    /**
     * 复制输入流到临时文件，并关闭输入流
     * @param inputStream 输入流
     * @return 临时文件路径，失败时为null
     */
    private static String copyStreamToCache(InputStream inputStream) {
        if(inputStream == null) {
            return null;
        }

        try {
            // Copies in 6 KB chunks; the inner finally closes the output even if a write fails,
            // and the outer finally closes the input on every path.
            String outPath = TempFileUtils.createTempFilePath(ActivityTracker.getInstance().getActivity());
            File file = new File(outPath);
            FileOutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[6 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.flush();
            } finally {
                output.close();
            }
            return outPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appears in the Content-Type header and in every delimiter, so both must match, and it must
     * not occur inside the uploaded data.
     */
    private static String WebFormBoundary = "9431149156168";
}
