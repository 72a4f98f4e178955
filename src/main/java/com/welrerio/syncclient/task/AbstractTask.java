/*
 * Base for sync tasks that talk to the server over HTTP. It keeps the task's progress, status,
 * result code and cancel flag, and sends POST or GET requests through a single currentTask field.
 * postRequest and getRequest store the new request in currentTask and its start() code in result,
 * so the response accessors and closeConnection act on the last request sent. terminate sets the
 * cancel flag and stops that request, from another thread if needed. Subclasses supply the hash,
 * the step descriptions and the error, cancel and progress callbacks.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.account.SyncAccount;
import com.welrerio.syncclient.exception.NetworkErrorException;
import com.welrerio.syncclient.exception.UserCancelException;
import com.welrerio.syncclient.http.HttpRequestTaskV2;
import com.welrerio.syncclient.protocol.RequestHeaders;
import com.welrerio.syncclient.utils.ConfigUtils;
import com.welrerio.syncclient.utils.GzipUtil;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/*
 * Abstract Task class for all tasks.
 */
public abstract class AbstractTask implements ProgressableTask {

    protected TaskStatus status;

    /**
     * Set by terminate; nothing in this class clears it.
     */
    protected boolean cancelled = false;

    /**
     * the flag if the the amount of percent at the moment.
     */
    protected int percent = 0;

    /**
     * finished percent of all process
     */
    protected static final int PERCENT_FINISH = 100;

    /**
     * initial value.
     */
    protected static final int PERCENT_NA = 0;

    /**
     * step which is the step of progress.
     */
    protected int step = 0;

    /**
     * result to returns to the caller.
     */
    protected int result = 1;

    protected Statistics stat = new Statistics();

    /**
     * message of the last error, copied into the statistics when the task finishes.
     */
    protected String errorMsg;

    /**
     * Only start sets startTime; endTime is not set in this class.
     */
    protected long startTime = 0;
    protected long endTime = 0;
    
    protected SyncAccount account;
    
    //gzip request support follows the config
    protected boolean gzip = ConfigUtils.gzip;
    /**
     * construtor for current request task
     * @param account
     */
    public AbstractTask(SyncAccount account){
    	this.account = account;
    }
    
    /**
     * start execute the task.
     */
    public int start() {
        // Records the start time and returns PERCENT_NA, which is 0.
        startTime = System.currentTimeMillis();
        return PERCENT_NA;
    }

    protected HttpRequestTaskV2 currentTask;

    public void terminate() {
        cancelled = true;
        // currentTask is re-read on each of three passes 200 ms apart, so a request started during
        // the roughly 600 ms wait is stopped too. run drops only when a sleep completes, so an
        // interrupted sleep adds another pass.
        int run = 3;
        try {
            while (run > 0) {
                if (currentTask != null) {
                    currentTask.terminate();
                }
                try {
                    Thread.sleep(200);
                    run--;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The result becomes user cancel only after the loop. notifyCancel runs in finally, so
            // listeners still hear of the cancel if the loop throws.
            result = BaseListenerResult.RESULT_CODE_USER_CANCEL;
        } finally {
            notifyCancel();
        }
    }

    public int getResult() {
        return result;
    }

    /**
     * Tasks that keep state between runs clear it here.
     */
    public void resetTask() {
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public abstract String hash();

    protected abstract void notifyError(int reason, String description);

    protected abstract void notifyCancel();

    protected abstract void notifyProgress(int step, String description, int percent, SyncableItem[] item);

    /**
     * UI use, as simple as possible
     */
    public abstract String getStepDiscription(int step);

    /**
     * Unzips the whole stream into memory, decodes it as UTF-8 and closes the stream whether or
     * not decoding succeeds.
     */
    protected String readTextFromGzipStream(InputStream stream) throws IOException {
        try {
            byte[] data = GzipUtil.unzip(stream);
            return new String(data, "UTF-8");
        } finally {
            StreamUtils.close(stream);
        }
    }

    protected String readTextFromStandardStream(InputStream stream) throws IOException {
        try {
            byte[] bytes = StreamUtils.readToBytes(stream);
            // Unlike the gzip reader, this decodes with the platform default charset.
            return new String(bytes);
        } finally {
            StreamUtils.close(stream);
        }
    }

    protected InputStream postRequest(String urlName, Map<String, String> customizedHeaders, byte[] data, boolean isGzipEncoding)
            throws NetworkErrorException, UserCancelException, UnknownError {
    	// Compression is chosen per call here. The Content-Encoding header comes separately from
    	// ConfigUtils.gzip in RequestHeaders, not from this flag.
    	if(isGzipEncoding){
    		data = GzipUtil.zip(new ByteArrayInputStream(data));
    	}
        currentTask = HttpRequestTaskV2.newPostInstance(urlName, RequestHeaders.getDefaultHeaders(customizedHeaders), data);
        // result keeps the HTTP task's code, so getResult reports it even when an exception
        // follows.
        result = currentTask.start();
        try {
            if (result == BaseListenerResult.RESULT_CODE_OK) {
                // A null stream after a successful start throws NetworkErrorException, which is
                // caught below and turned into RESULT_CODE_NETWORK_ERROR.
                return getResponseInputStream();
            }
            QLog.log("AbstractTask", "Error code :" + result + " with httpcode :" + currentTask.getHttpErrorCode());
        } catch (NetworkErrorException e) {
            e.printStackTrace();
            result = BaseListenerResult.RESULT_CODE_NETWORK_ERROR;
        }
        // Codes 10 (network error) and 12 become a NetworkErrorException, 11 becomes a
        // UserCancelException, and any other code becomes an UnknownError. For example, a missing
        // stream after a start code of 0 sets result to 10 and lands in the first branch.
        if (result == BaseListenerResult.RESULT_CODE_NETWORK_ERROR || result == 12) {
            throw new NetworkErrorException("Network Error , please check wifi or gprs,  response code :" + result);
        } else if (result == BaseListenerResult.RESULT_CODE_USER_CANCEL) {
            throw new UserCancelException();
        } else {
            throw new UnknownError("result is :" + result);
        }
    }

    protected InputStream getRequest(String url) throws NetworkErrorException, UserCancelException {
        currentTask = HttpRequestTaskV2.newGetInstance(url, RequestHeaders.getDefaultHeaders(null));
        result = currentTask.start();
        // Only a user cancel is checked here. Any other failing code still goes on to read the
        // response stream, which throws NetworkErrorException when the stream is null.
        if (result == BaseListenerResult.RESULT_CODE_USER_CANCEL) {
            throw new UserCancelException();
        }
        return getResponseInputStream();
    }

    /**
     * Holds the last response stream and is package-visible, so other classes in this package can
     * read it.
     */
    InputStream responseStream;

    private InputStream getResponseInputStream() throws NetworkErrorException {
        responseStream = currentTask.getResponseStream();
        if (responseStream == null) {
            throw new NetworkErrorException("ResponseStream is strange");
        }
        return responseStream;
    }
    
    /**
     * A request must be sent first, because currentTask stays null until postRequest or getRequest
     * runs.
     */
    public long getResponseContentLength() {
    	return currentTask.getResponseContentLength();
    }

    public String getResponseContentEncoding(){
    	return currentTask.getResponseContentEncoding();
    }
    
    public String getResponseContentType(){
    	return currentTask.getResponseContentType();
    }
    
    /**
     * Stops the current request if there is one; unlike terminate, it leaves the cancel flag and
     * the result unchanged.
     */
    protected void closeConnection(){
    	if(currentTask!=null)currentTask.terminate();
    }
    
    
    /**
     * notify the request task finished
     */
    protected void notifyFinish() {
    	// The FINISHED status is also pushed to the current HTTP task when one exists.
    	this.status = TaskStatus.FINISHED;
    	if(currentTask!=null){
    		currentTask.setStatus(status);
    	}
    }

    protected void notifyProgress(int step, int percent, SyncableItem[] item) {
        notifyProgress(step, getStepDiscription(step), percent, item);
    }

    protected void notifyProgress(int step) {
        // A percent of -1 and null items mark a step change with no progress figure.
        notifyProgress(step, getStepDiscription(step), -1, null);
    }
}
