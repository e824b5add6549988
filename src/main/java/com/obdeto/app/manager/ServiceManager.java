/*
 * Sends this app's server requests through Retrofit and runs book downloads and zip unpacking in
 * the background. setServer must run first: it builds the three request interfaces from the chosen
 * server's URLs, and until then every request method fails its callback with "Service
 * unavailable". Downloads and unpacks run as AsyncTasks on the thread pool. They are kept in maps
 * keyed by URL or book ID, so asking again for one already running returns that task. Each task
 * takes itself out of its map when it completes or is cancelled. Progress for a download runs from
 * 0 to 50 and for an unpack from 50 to 100, so together they fill one bar.
 */
package com.obdeto.app.manager;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.obdeto.app.model.service.ActivationResult;
import com.obdeto.app.model.service.BookListResult;
import com.obdeto.app.model.service.LevelListResult;
import com.obdeto.app.model.service.ListServerLocations;
import com.obdeto.app.model.service.ServerLocation;
import com.obdeto.app.model.service.UploadBookScoreResult;
import com.obdeto.app.model.service.UploadBookTimeResult;
import com.obdeto.app.util.IPLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;
import retrofit.converter.SimpleXMLConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public class ServiceManager {

    public static final String TAG = "ServiceManager";

    /**
     * Form-encoded POSTs against the root URL; setServer gives them a SimpleXMLConverter, so each
     * reply is parsed from XML into the result type and delivered on its Callback.
     */
    private interface IPadeService {
        @FormUrlEncoded
        @POST("/lms/book_club/activate.pdo")
        public void activate(@Field("username") String xUserID, @Field("password") String xPassword, Callback<ActivationResult> callback);
        @FormUrlEncoded
        @POST("/lms/book_club/getLevelList.pdo")
        public void getLevelList(@Field("user_id") String xUserID, Callback<LevelListResult> callback);
        @FormUrlEncoded
        @POST("/lms/book_club/getBookList.pdo")
        public void getBookList(@Field("user_id") String xUserID, @Field("level_id") String xLevelID,  Callback<BookListResult> callback);
        @FormUrlEncoded
        @POST("/lms/book_club/uploadBookScore.pdo")
        public void uploadBookScore(@Field("user_id") String xUserID, @Field("book_id") String xBookID, @Field("score") int score, Callback<UploadBookScoreResult> callback);
        @FormUrlEncoded
        @POST("/lms/book_club/uploadBookTime.pdo")
        public void uploadBookTime(@Field("user_id") String xUserID, @Field("book_id") String xBookID, @Field("time") int time, Callback<UploadBookTimeResult> callback);
    }


    /**
     * Only request that needs no setServer; it fetches the XML list of servers that setServer
     * later picks from.
     */
    private interface WisemanService {
        @GET("/book_club_universal.xml")
        void listServers(Callback<ListServerLocations> callback);
    }

    /**
     * Sends the whole JSON payload as one form field and parses the reply with Gson into a plain
     * Object.
     */
    private interface AnalyticsService {
        @FormUrlEncoded
        @POST("/server/api/actions.do")
        void getStatistics(@Field("json") String xJsonData,  Callback<Object> callback);
    }

    /**
     * Shares the root URL with the main service but uses the Gson converter, so its replies are
     * read as JSON rather than XML.
     */
    private interface ReflectionService {
        @FormUrlEncoded
        @POST("/lms/book_club/uploadBookReflection.pdo")
        void submitBookReflection(@Field("user_id") String xUserID, @Field("book_id") String xBookID,  @Field("json_data") String xJsonData, Callback<Object> callback);
    }

    /**
     * These three stay null until setServer, and each public request method checks its service
     * before use.
     */
    private IPadeService mService;
    private AnalyticsService mAnalyticsService;
    private ReflectionService mReflectionService;

    /**
     * Default catalog endpoint; getServerLocations lets a system property override it.
     */
    private final static String WisemanServiceURL = "https://www.reader-catalog.example";
    /**
     * Also the base that getURL prepends to relative paths.
     */
    private String mRootUrl;
    private String mRootAnalyticsUrl;

    /**
     * Copies both URLs from the location, then rebuilds all three services; a later call replaces
     * them entirely. Keep it in step with the String overload, which repeats the same setup.
     */
    public void setServer(ServerLocation xServerLocation){
        mRootUrl = xServerLocation.mUrl;
        mRootAnalyticsUrl = xServerLocation.mAnalyticsUrl;

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(mRootUrl )
                .setLog(IPLog.getInstance())
                .setLogLevel(RestAdapter.LogLevel.HEADERS) // no bodies: the activation form holds the password
                .setConverter(new SimpleXMLConverter())
                .build();

        mService = restAdapter.create(IPadeService.class);

        // The date pattern expects three-digit milliseconds followed by a literal Z, with no time
        // zone offset parsing.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
        // FULL logging writes request and reply bodies, including the analytics JSON, to IPLog.
        RestAdapter analyticsRestAdapter = new RestAdapter.Builder()
                .setEndpoint(mRootAnalyticsUrl )
                .setLog(IPLog.getInstance())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(gson))
                .build();

        // Same host as the main adapter but a JSON converter, which is why a second adapter for
        // mRootUrl is needed.
        RestAdapter reflectionAnalyticsRestAdapter = new RestAdapter.Builder()
                .setEndpoint(mRootUrl)
                .setLog(IPLog.getInstance())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(gson))
                .build();

        mAnalyticsService = analyticsRestAdapter.create(AnalyticsService.class);
        mReflectionService = reflectionAnalyticsRestAdapter.create(ReflectionService.class);

    }

    /**
     * Same setup as the ServerLocation overload, taking the two URLs directly.
     */
    public void setServer(String xRootUrl, String xAnalyticsUrl){
        mRootUrl = xRootUrl;
        mRootAnalyticsUrl = xAnalyticsUrl;

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(mRootUrl )
                .setLog(IPLog.getInstance())
                .setLogLevel(RestAdapter.LogLevel.HEADERS) // no bodies: the activation form holds the password
                .setConverter(new SimpleXMLConverter())
                .build();

        mService = restAdapter.create(IPadeService.class);

        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ItemTypeAdapterFactory())
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'").create();
        RestAdapter analyticsRestAdapter = new RestAdapter.Builder()
                .setEndpoint(mRootAnalyticsUrl )
                .setLog(IPLog.getInstance())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(gson))
                .build();


        RestAdapter reflectionAnalyticsRestAdapter = new RestAdapter.Builder()
                .setEndpoint(mRootUrl)
                .setLog(IPLog.getInstance())
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setConverter(new GsonConverter(gson))
                .build();

        mAnalyticsService = analyticsRestAdapter.create(AnalyticsService.class);
        mReflectionService = reflectionAnalyticsRestAdapter.create(ReflectionService.class);
    }
    /**
     * Wraps the Gson adapter of every type: reading first buffers the whole JSON value as a tree
     * and then converts it with the normal adapter, while writing passes straight through.
     * getDelegateAdapter(this, type) skips this factory, so the wrapper does not wrap itself
     * forever.
     */
    private static class ItemTypeAdapterFactory implements TypeAdapterFactory {

        public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {

            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {

                    // The tree is handed over unchanged, so the parsed object matches what the
                    // delegate would produce reading the stream itself.
                    JsonElement tree = elementAdapter.read(in);


                    return delegate.fromJsonTree(tree);

                }
            }.nullSafe();
        }
    }

    private static ServiceManager mInstance = null;
    /**
     * Created on first call and reused afterwards; the download and unpack tasks call back into
     * this same instance to deregister.
     */
    public static ServiceManager getInstance() {
        if(mInstance == null) {
            mInstance = new ServiceManager();
        }
        return mInstance;
    }


    /**
     * Builds a fresh adapter on each call, without the IPLog logger, and hands the parsed server
     * list to the callback.
     */
    public void getServerLocations(final Callback<ListServerLocations> xCallback){

        RestAdapter wisemanAPI = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("obdeto.catalog.url", WisemanServiceURL))
                .setConverter(new SimpleXMLConverter())
                .build();

        WisemanService wisemanService = wisemanAPI.create(WisemanService.class);

        wisemanService.listServers(xCallback);




    }




    /**
     * When no server is set, the failure reaches the callback at once on the caller's thread,
     * before this method returns, and not later through Retrofit.
     */
    public void activationUser(String xUserID, String xPassword, Callback<ActivationResult> xCallback){
        if(mService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mService.activate(xUserID, xPassword, xCallback);
    }


    /**
     * Same guard-then-delegate pattern as activationUser.
     */
    public void getLevelList(String xUserID, Callback<LevelListResult> xCallback){
        if(mService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mService.getLevelList(xUserID, xCallback);
    }



    public void getBookList(String xUserID, String xLevelID, Callback<BookListResult> xCallback){
        if(mService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mService.getBookList(xUserID, xLevelID, xCallback);
    }

    /**
     * The score is sent as an int form field; the reply is parsed from XML.
     */
    public void uploadBookScore(String xUserID, String xBookID, int score, Callback<UploadBookScoreResult> xCallback){
        if(mService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mService.uploadBookScore(xUserID, xBookID, score, xCallback);
    }

    /**
     * The time is sent as an int form field under the same user and book IDs.
     */
    public void uploadBookTime(String xUserID, String xBookID, int time, Callback<UploadBookTimeResult> xCallback){
        if(mService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mService.uploadBookTime(xUserID, xBookID, time, xCallback);
    }

    /**
     * Plain concatenation with no separator added, so one of the two parts must supply the slash.
     */
    public String getURL(String xRelativePath){
        return mRootUrl + xRelativePath;
    }

    // ----- Statistics -----
    public void getStatistics(String xJsonData, Callback<Object> xCallback){
        // Analytics has its own null check because it is built from the separate analytics URL.
        if(mAnalyticsService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mAnalyticsService.getStatistics(xJsonData, xCallback);
    }


    // ----- Reflection -----
    public void uploadReflectionAnswer(String xUserID, String xBookID, String xJsonData, Callback<Object> xCallback){
        // Guarded separately since the reflection service has its own adapter.
        if(mReflectionService == null){
            xCallback.failure(RetrofitError.unexpectedError(null, new Throwable("Service unavailable")));
            return;
        }
        mReflectionService.submitBookReflection(xUserID, xBookID, xJsonData, xCallback);
    }



    // ------------------------------------
    // --------- Download Manager ---------
    // ------------------------------------
    public interface BookDownloadListener{
        /**
         * The first value is the resume progress on the 0–50 scale and the second the content
         * length in bytes; later progress values use the same scale.
         */
        public void bookStartDownload(float xProgress, int xTotal);
        public void bookDownloadUpdateProgress(float xProgress);
        public void bookStopDownload();
        public void bookFinishDownload();
    }

    /**
     * One running download per URL; entries are removed by stopDownloadTask or removeDownloadTask.
     */
    private HashMap<String, DownloadFileTask> mTasks = new HashMap<String, DownloadFileTask>();

    /**
     * Returns null when no task for this URL is in the map.
     */
    public DownloadFileTask getTaskIfExisted(String UrlPath){
        return mTasks.get(UrlPath);
    }

    /**
     * A second request for a URL already in the map returns the existing task; the new destination
     * file and listener are then ignored.
     */
    public DownloadFileTask requestDownloadFile(String xUrlPath, File xDestFile, BookDownloadListener xListener){
        if(mTasks.containsKey(xUrlPath)){
            return mTasks.get(xUrlPath);
        }

        DownloadFileParams params = new DownloadFileParams();
        params.mUrl = xUrlPath;
        params.mFile = xDestFile;

        DownloadFileTask task = new DownloadFileTask();
        task.mListener = xListener;
        task.mUrl = xUrlPath;
        // THREAD_POOL_EXECUTOR lets several books download in parallel instead of queueing behind
        // one another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        mTasks.put(xUrlPath, task);

        return task;
    }

    private class DownloadFileParams{
        public String mUrl;
        public File mFile;
    }
    /**
     * The Integer result is the content length reported by the HEAD request, not the number of
     * bytes written.
     */
    public static class DownloadFileTask extends AsyncTask<DownloadFileParams, Float, Integer> {

        /**
         * Volatile because the background thread reads it while unSetBookDownloadListener may
         * clear it from another thread.
         */
        public volatile BookDownloadListener mListener;
        public String mUrl;

        protected Integer doInBackground(DownloadFileParams... xParams) {
            DownloadFileParams params = xParams[0];
            int downloaded = 0;
            int contentLength = 0;
            try {
                // An existing partial file sets the resume offset; for example a 3000-byte file
                // makes the GET ask for bytes starting at 3000.
                if( params.mFile.exists() ) {
                    downloaded = (int) params.mFile.length();
                }


                URL url = new URL(params.mUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("HEAD");
                // Content length is taken only from a 200 reply; otherwise it stays 0.
                // getContentLength gives -1 when the server sends no length.
                if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ){
                    contentLength = urlConnection.getContentLength();
                    IPLog.d(TAG, "CONTENT LENGTH = " + contentLength );
                }
                urlConnection.disconnect();



                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // With 3000 bytes on disk and a length of 10000, the header is "bytes=3000-10000".
                urlConnection.setRequestProperty("Range", "bytes=" + downloaded + "-" + contentLength);

                // ----- if support partial download -----
                if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
                    // A 206 reply keeps the offset, so the file is appended to below.
                    IPLog.d(TAG, "PARTIAL CONTENT");
                } else if( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    // the server ignored the range and sends the whole file: write it anew
                    downloaded = 0;
                }


                if(mListener != null) {
                    // Resuming at 3000 of 10000 bytes reports 3000*50/10000 = 15.0.
                    mListener.bookStartDownload(downloaded*50.0f/contentLength, contentLength);
                }
                isFinished = false;

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                FileOutputStream fos;
                // A zero offset truncates the file; any other offset opens it in append mode so
                // the earlier bytes are kept.
                if( downloaded == 0 ) {
                    fos = new FileOutputStream(params.mFile);
                }else{
                    fos = new FileOutputStream(params.mFile, true);
                }
                IPLog.d(TAG, "Downloaded " + downloaded + "/" + contentLength + " " + params.mUrl);
                BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
                byte[] data = new byte[1024];
                int x = 0;
                // Reads 1 KB at a time until read returns -1; each chunk publishes progress, which
                // AsyncTask delivers to onProgressUpdate on the UI thread.
                while ((x = in.read(data, 0, 1024)) >= 0) {
                    bout.write(data, 0, x);
                    downloaded += x;
                    publishProgress(downloaded*50.0f/contentLength);

                    // Cancelling does not break the loop itself; it disconnects the connection,
                    // and the loop ends when the stream yields no more data or a read throws into
                    // the catch below.
                    if (isCancelled()) {
                        urlConnection.disconnect();
                    }
                }
                in.close();
                // Reaching the expected length counts as finished and anything short as stopped;
                // for example 10000 of 10000 finishes, 9000 stops. With a content length of 0, any
                // result counts as finished.
                if( downloaded >= contentLength) {
                    bout.close();
                    if(mListener != null) {
                        mListener.bookFinishDownload();
                    }
                }else{
                    bout.close();
                    if(mListener != null) {
                        mListener.bookStopDownload();
                    }
                }
            } catch (MalformedURLException e) {
                // All three catches do the same: log the error and report a stop, leaving the
                // partial file on disk to resume from.
                IPLog.e(TAG, "Error", e );
                if(mListener != null) {
                    mListener.bookStopDownload();
                }
            } catch (IOException e) {
                IPLog.e(TAG, "Error", e);
                if(mListener != null) {
                    mListener.bookStopDownload();
                }
            } catch (Exception e) {
                IPLog.e(TAG, "Error", e);
                if(mListener != null) {
                    mListener.bookStopDownload();
                }
            }
            IPLog.d(TAG, "download finished");
            // Returned on success and failure alike, and onPostExecute logs it.
            return contentLength;
        }
        private boolean isFinished = false;
        @Override
        protected void onCancelled() {
            // Runs on the UI thread instead of onPostExecute after a cancel, and takes the task
            // out of the map so a new request for the URL starts a fresh download.
            super.onCancelled();
            ServiceManager.getInstance().stopDownloadTask(this);
        }

        @Override
        protected void onProgressUpdate(Float... progress) {

            if(mListener != null) {
                // Forwards the 0–50 value published from doInBackground.
                mListener.bookDownloadUpdateProgress(progress[0]);
            }


        }

        @Override
        protected void onPostExecute(final Integer result) {
            // AsyncTask calls this only when the task was not cancelled; the value logged is the
            // content length.
            IPLog.d(TAG, "Downloaded " + result + " bytes");

            if( !isFinished ) {

            }

            // Deregisters the task so the URL can be requested again.
            ServiceManager.getInstance().removeDownloadTask(this);

        }
    }

    /**
     * cancel(false) does not interrupt the thread; the download notices only through its
     * isCancelled check. A null task is ignored.
     */
    public void stopDownloadTask(DownloadFileTask xTask){
        if(xTask == null){
            return ;
        }
        if(!xTask.isCancelled()){
            xTask.cancel(false);
        }
        if(mTasks.containsKey(xTask.mUrl)) {
            mTasks.remove(xTask.mUrl);
        }
    }

    /**
     * Called from onPostExecute; on a task that has already completed, cancel(false) has no effect
     * and only the map entry is removed.
     */
    public void removeDownloadTask(DownloadFileTask xTask){
        if(xTask == null){
            return ;
        }
        if(!xTask.isCancelled()){
            xTask.cancel(false);
        }
        if(mTasks.containsKey(xTask.mUrl)) {
            mTasks.remove(xTask.mUrl);
        }
    }

    /**
     * Matches listeners by identity and clears them on every task that uses this one; the
     * downloads keep running without reporting.
     */
    public void unSetBookDownloadListener(BookDownloadListener xListener){

        for(String url: mTasks.keySet()){
            if(mTasks.get(url).mListener == xListener){
                mTasks.get(url).mListener = null;
            }
        }
    }


    // ---------- Unpack Task ----------
    public interface BookUnpackListener{
        /**
         * bookStartUnpack receives 0 and the number of zip entries; later progress values run from
         * 50 to 100.
         */
        public void bookStartUnpack(float xProgress, int xTotal);
        public void bookUnpackUpdateProgress(float xProgress);
        public void bookStopUnpack();
        public void bookFinishUnpack();
        public void bookErrorUnpack();
    }

    /**
     * Keyed by book ID, so each book has at most one unpack running.
     */
    private HashMap<String, UnpackFileTask> mTasks_Unpack = new HashMap<String, UnpackFileTask>();

    public UnpackFileTask getUnpackTaskIfExisted(String BookID){
        return mTasks_Unpack.get(BookID);
    }

    /**
     * The listener goes through the params and is copied onto the task inside doInBackground. A
     * repeat request for the same book returns the running task and drops its arguments.
     */
    public UnpackFileTask requestUnpackFile(String xBookID, String xBookFolder, File xDestFile, BookUnpackListener xListener){
        if(mTasks_Unpack.containsKey(xBookID)){
            return mTasks_Unpack.get(xBookID);
        }

        UnpackFileParams params = new UnpackFileParams();
        params.mBookFolder = xBookFolder;
        params.mBookID = xBookID;
        params.mFile = xDestFile;
        params.mListener = xListener;

        UnpackFileTask task = new UnpackFileTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

        mTasks_Unpack.put(xBookID, task);

        return task;
    }

    private class UnpackFileParams{
        public String mBookID;
        public String mBookFolder;
        public File mFile;
        public BookUnpackListener mListener;
    }
    public static class UnpackFileTask extends AsyncTask<UnpackFileParams, Float, Integer> {

        public BookUnpackListener mListener;
        public File mFile;
        public String mBookID;
        public String mBookFolder;

        @Override
        protected Integer doInBackground(UnpackFileParams... xParams) {
            // isSuccess is set only when the entry list is exhausted and hasError only on an
            // IOException; with both false the unpack stopped on a cancel.
            UnpackFileParams params = xParams[0];
            boolean hasError = false;
            boolean isSuccess = false;


            mListener = params.mListener;
            mBookID = params.mBookID;
            mBookFolder = params.mBookFolder;
            mFile = params.mFile;


            // The book folder is emptied before unpacking, so files from an earlier version do not
            // stay mixed with the new ones.
            File folderToDelete = new File(mBookFolder);
            IPLog.d(TAG, "Delete contents of: " + folderToDelete);
            BookManager.DeleteRecursiveFolders(folderToDelete, false, false);


            try {
                String prefixURI = "";

                InputStream inputStream = new FileInputStream(mFile.getAbsolutePath());



                ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
                ZipEntry zipEntry;
                byte[] buffer = new byte[1024];
                int counter = 0;
                int totalCount = 0;


                // Count entries and find the folder prefix of book.xml
                while((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // The first pass counts entries for the progress scale and finds the folder
                    // holding book.xml; for "MyBook/book.xml" the prefix becomes "MyBook/". If
                    // several names contain book.xml, the last one wins.
                    totalCount++;
                    String fileName = zipEntry.getName();
                    if(fileName.contains("book.xml")){
                        prefixURI = fileName.replace("book.xml","");
                    }
                }
                // A ZipInputStream cannot rewind, so the file is closed here and opened again for
                // the second pass.
                zipInputStream.close();
                inputStream.close();

                if(params.mListener != null) {
                    params.mListener.bookStartUnpack(0.0f, totalCount);
                }

                inputStream = new FileInputStream(mFile.getAbsolutePath());
                zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));

                // unpack zip file
                while(true) {
                    zipEntry = zipInputStream.getNextEntry();

                    if (zipEntry == null){
                        isSuccess = true;
                        break;
                    }

                    counter++;
                    // The unpack uses the upper half of the bar; entry 3 of 10 reports 3*50/10 +
                    // 50 = 65.0.
                    publishProgress(counter*50.0f/totalCount + 50.0f);

                    String fileName = zipEntry.getName();
                    // Pattern.quote makes the dots and other characters of the prefix literal;
                    // "MyBook/images/a.png" becomes "images/a.png".
                    fileName = fileName.replaceFirst(Pattern.quote(prefixURI), "");


                    IPLog.d(TAG, "unpackZip file(" + counter + "/" + totalCount + ") " + fileName);



                    // The folder string is joined with no separator, so mBookFolder must already
                    // end with one.
                    File fmd = new File(mBookFolder + fileName);

                    // An entry that resolves outside the book folder, for example through "../",
                    // ends the whole unpack with an IOException, which takes the error path.
                    if (!isInsideFolder(new File(mBookFolder), fmd)) {
                        throw new IOException("Zip entry outside book folder: " + zipEntry.getName());
                    }

                    // Directory entries only create folders and have no data to copy.
                    if (zipEntry.isDirectory()) {
                        if(!fmd.exists()){
                            fmd.mkdirs();
                        }
                        continue;
                    }

                    // Parent folders are created because a file entry may come before its
                    // directory entry, or have none.
                    File fmd2 = new File(fmd.getParent());
                    if(!fmd2.exists()){
                        fmd2.mkdirs();
                    }

                    // Any existing file is removed before writing the entry.
                    if(fmd.exists()){
                        fmd.delete();
                    }




                    FileOutputStream fout = new FileOutputStream(mBookFolder + fileName);

                    int c;
                    // Copies the current entry's data until ZipInputStream reports the end of that
                    // entry.
                    while ((c = zipInputStream.read(buffer)) != -1) {
                        fout.write(buffer, 0, c);
                    }
                    fout.close();
                    zipInputStream.closeEntry();

                    // Cancellation is checked only between entries, so the entry being written is
                    // always completed.
                    if(isCancelled()){
                        break;
                    }
                }

                zipInputStream.close();
                inputStream.close();


            } catch (IOException e) {
                // Only IOException is caught here; the cleanup below then reports an error.
                IPLog.e(TAG, "Error", e);
                IPLog.e(TAG, "unpackZip failed", e);
                isSuccess = false;
                hasError = true;
            }

            // Success and error both delete the downloaded archive, so either way it must be
            // downloaded again; a cancelled unpack keeps it.
            if( isSuccess ){
                IPLog.e(TAG, "unpackZip successfully finished");
                isFinished = true;

                mFile.delete();

                if(mListener != null) {
                    mListener.bookFinishUnpack();
                }

            }else if( hasError ){
                IPLog.e(TAG, "unpackZip failed");
                isFinished = true;


                mFile.delete();

                if(mListener != null) {
                    mListener.bookErrorUnpack();
                }
            }else{


                if(mListener != null) {
                    mListener.bookStopUnpack();
                }
            }



            // The result is always 1; the outcome is reported only through the listener.
            return 1;
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
         * on the prefix keeps "/books/a" from accepting "/books/ab/x", while the equals test
         * accepts the folder itself.
         */
        private static boolean isInsideFolder(File xFolder, File xFile) throws IOException {
            String basePath = xFolder.getCanonicalPath();
            String path = xFile.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        }

        private boolean isFinished = false;
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs on the UI thread after a cancel and frees the book ID for a new request.
            ServiceManager.getInstance().stopUnpackTask(this);
        }

        @Override
        protected void onProgressUpdate(Float... progress) {

            // Forwards the 50–100 value from doInBackground.
            if(mListener != null) {
                mListener.bookUnpackUpdateProgress(progress[0]);
            }


        }

        @Override
        protected void onPostExecute(final Integer result) {
            IPLog.d(TAG, "Downloaded " + result + " bytes");

            if( !isFinished ) {


            }

            // Deregisters by book ID so the book can be unpacked again.
            ServiceManager.getInstance().removeUnpackTask(this);

        }
    }

    /**
     * cancel(false) only raises the flag that the entry loop checks; the map entry is removed by
     * book ID.
     */
    public void stopUnpackTask(UnpackFileTask xTask){
        if(xTask == null){
            return ;
        }
        if(!xTask.isCancelled()){
            xTask.cancel(false);
        }
        if(mTasks_Unpack.containsKey(xTask.mBookID)) {
            mTasks_Unpack.remove(xTask.mBookID);
        }
    }

    /**
     * Same steps as stopUnpackTask; reached from onPostExecute, where the task has already
     * completed.
     */
    public void removeUnpackTask(UnpackFileTask xTask){
        if(xTask == null){
            return ;
        }
        if(!xTask.isCancelled()){
            xTask.cancel(false);
        }
        if(mTasks_Unpack.containsKey(xTask.mBookID)) {
            mTasks_Unpack.remove(xTask.mBookID);
        }
    }

}
