/*
 * Runs a snapshot-driven backup against a target URL in repeated rounds. Each round in start()
 * takes snapshots from the DataHandler and passes them to the session agent. It posts them to the
 * snapshot verify URL and reads the server's verdict: full, partial or not needed. From that
 * verdict, startBackupTask groups the handler's items into size-capped BackupRequests. It sends
 * text batches as one post each and file items one by one through FileUploaderV2. Counters and
 * result carry across rounds, and start() copies them into stat before the listener's onFinish.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.account.SyncAccount;
import com.welrerio.syncclient.exception.AuthorizeException;
import com.welrerio.syncclient.exception.BadDataRequestException;
import com.welrerio.syncclient.exception.BadRequestFormatException;
import com.welrerio.syncclient.exception.BadResponseFormatException;
import com.welrerio.syncclient.exception.CommonErrorException;
import com.welrerio.syncclient.exception.NetworkErrorException;
import com.welrerio.syncclient.exception.UserCancelException;
import com.welrerio.syncclient.protocol.ProtocolTextHandler;
import com.welrerio.syncclient.protocol.ResponseRetriever;
import com.welrerio.syncclient.protocol.SessionAgent;
import com.welrerio.syncclient.protocol.SnapshotResponse;
import com.welrerio.syncclient.protocol.SyncRequest;
import com.welrerio.syncclient.protocol.SyncSessionAgent;
import com.welrerio.syncclient.utils.ConfigUtils;
import com.welrerio.syncclient.utils.MD5Utils;
import com.welrerio.syncclient.utils.NetworkUtils;
import com.welrerio.syncclient.utils.SizeUtils;
import com.welrerio.syncclient.utils.StreamUtils;
import com.welrerio.syncclient.utils.TicketUtils;
import com.welrerio.syncclient.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SnapShotBackupTaskV2 extends AbstractTask
{
	private static final String TAG = "SnapShotBackupTaskV2";

	protected SnapShotBackupResponse initResponse;

	protected String targetURL;

	/**
	 * Grows by each round's snapshot count and is never reset inside start(), so after rounds of 5
	 * and 3 snapshots it holds 8.
	 */
	protected int totalToBackupCount = 0;   // the original input items in snapshot

	/**
	 * Grows in InitializeBackupRequest by the full size of each non-empty data list, so items
	 * later skipped as invalid are counted too.
	 */
	protected int realToBackupCount = 0;   // how many items used to compute snapshot , this number is include all the items , if this item is really necessary to backup or not

	/**
	 * Overwritten from realToBackupCount at the end of each sending round and reported as
	 * indeed-backup-count.
	 */
	protected int realBackupCount = 0;     // how many items necessary to backup

	/**
	 * Holds the current round's snapshots from setSnapshots until resetToUse; request building and
	 * getSnapshot lookups read them.
	 */
	protected SessionAgent agent;

	protected ProgressListener listener;

	protected DataHandler dataHandler;

	public SnapShotBackupTaskV2(SyncAccount account, ProgressListener progressListener, DataHandler dataHandler, String url)
	{
		super(account);

		this.targetURL = url;

		// The same URL goes into the file uploader, the text post's url header and hash().
		this.agent = new SyncSessionAgent(targetURL);
		totalToBackupCount = 0;

		this.listener = progressListener;
		this.dataHandler = dataHandler;
	}

	@Override
	public void resetTask()
	{
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Posts the agent's snapshot request and returns the parsed verdict only on an OK result code.
	 * Stream and response-format failures are rethrown as NetworkErrorException, and the
	 * connection is closed on every exit.
	 */
	protected SnapshotResponse startCheckSnapshot() throws UserCancelException, NetworkErrorException, AuthorizeException,
			BadDataRequestException, BadRequestFormatException, CommonErrorException, UnknownError
	{
		byte[] request = agent.buildSnapshotRequest(300);
		String debugRequest = new String(request);
		QLog.log(TAG, debugRequest);
		
		String response = null;

		try
		{
			// Each server URL in this class carries the account ticket plus appid, sign_method and
			// sign parameters. The signature is computed over an empty parameter list.
			String requestURL = account.appendTicket(ConfigUtils.getSnapshotVerifyURL());
			
			List paralist = new ArrayList();
			String sign = TicketUtils.generateSignature(paralist);
			StringBuilder sb = new StringBuilder(requestURL);
			sb.append("&appid=10");
			sb.append("&sign_method=md5");
			sb.append("&sign=" + sign);
			requestURL = sb.toString();
			

			// log the base URL only, the full one carries the ticket
			QLog.log(TAG, "URL:" + ConfigUtils.getSnapshotVerifyURL());
			
			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_START_SEND_SNAPSHOT);

			// Reachability is checked after the start-send progress event, so a listener can see
			// that step even when the task then fails with a network error.
			if (NetworkUtils.isServerReachable() == false)
				throw new NetworkErrorException("can't connect to server");
			
			Map<String,String> headers = new HashMap<String,String>();
			headers.put("Content-Type", "application/welrerio-snapshot");
			
			InputStream respStream = postRequest(requestURL, headers, request, gzip);
			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_RECEIVE_SNAPSHOT_RESPONSE);

			// The response is read with the same gzip flag used for the post.
			response = StreamUtils.readFromStream(respStream, gzip);
			QLog.log("SnapShotBackupTask", response);

			ResponseRetriever retriever = new ResponseRetriever(response);
			int result = retriever.getResult();
			if (result == BaseListenerResult.RESULT_CODE_OK)
			{
				return agent.handleSnapshotBackupResponse(retriever.getData());
			}
			else // error occure
			{
				// ProtocolTextHandler turns the non-OK code and data into handling of its own,
				// typically an exception.
				ProtocolTextHandler handler = new ProtocolTextHandler(retriever.getResult(), retriever.getData());
				handler.handle();
			}
		}
		catch (IOException e)
		{
			throw new NetworkErrorException("reading stream error");
		}
		catch (BadResponseFormatException e)
		{
			throw new NetworkErrorException("bad syncml data receive from server");
		}
		finally
		{
			closeConnection();
		}

		// Reached only when handle() returns without throwing for a non-OK result.
		throw new NetworkErrorException("bad syncml data receive from server");
	}

	@Override
	public int start()
	{
		SnapshotResponse response = null;
		try
		{
			super.start();

			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_START_PREPARE);

			// Rounds repeat until the handler supplies no snapshots or no verdict is obtained.
			// Those returns still pass through the finally below, so the listener always gets
			// onFinish.
			while (true)
			{
				resetToUse();

				if (dataHandler != null)
				{
					List<Snapshot> snapshots = this.dataHandler.onPrepareSnapshot();
					if (snapshots == null || snapshots.size() <= 0)
					{
						QLog.log(TAG, "snapshot list is given NULL , so let's exit this task ...................... !!");
						return 0;
					}

					totalToBackupCount += snapshots.size();
					agent.setSnapshots(snapshots);
					response = startCheckSnapshot();
				}

				// Also covers a null dataHandler, since response then stays null on the first
				// round.
				if (response == null)
				{
					QLog.log(TAG, "response is null , it's strange , so let's exit this task ...................... !!");
					return 0;
				}

				notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_START_SEND_DATA);

				startBackupTask(response);

				notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_SEND_DATA_FINISH);

				// The agent is reset after a round as well as before one, so the next round starts
				// with no leftover snapshots.
				resetToUse();
			}
		}
		catch (NetworkErrorException e)
		{
			e.printStackTrace();
			notifyError(10, "Network Error");
		}
		catch (UserCancelException e)
		{
			e.printStackTrace();
			notifyError(11, "User canceled this task");
		}
		catch (AuthorizeException e)
		{
			e.printStackTrace();
			notifyError(-1, "Invalid ticket");
		}
		catch (BadDataRequestException e)
		{
			e.printStackTrace();
			notifyError(-2, "Bad data");
		}
		catch (BadRequestFormatException e)
		{
			e.printStackTrace();
			notifyError(-3, "Bad format");
		}
		catch (BadResponseFormatException e)
		{
			e.printStackTrace();
			notifyError(-9, "Bad response code: " + e.getCode() + " msg:" + e.getMessage());
		}
		catch (CommonErrorException e)
		{
			e.printStackTrace();
			notifyError(e.getCode(), e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			notifyError(-99, "unknown error");
		}
		finally
		{
			// The counts are stored before notifyFinish so the listener's onFinish sees them in
			// stat.
			Statistics st = stat;
			st.misc.put("input-backup-count", totalToBackupCount);
			st.misc.put("indeed-backup-count", realBackupCount);

			QLog.log(TAG, "totalToBackupCount:" + totalToBackupCount + " realBackupCount:" + realBackupCount);
			notifyFinish();
		}

		// The outcome reaches callers through the listener and stat, not this return value.
		return 0;
	}

	/**
	 * Sends one round's data according to the server verdict. It returns 103 when every input
	 * snapshot led to a prepared item and 104 otherwise.
	 */
	private int startBackupTask(SnapshotResponse snapResponse) throws UserCancelException, AuthorizeException, NetworkErrorException,
			BadDataRequestException, BadRequestFormatException, BadResponseFormatException, CommonErrorException, UnknownError
	{
		List<BackupRequest> list;

		EnumInitResponseCode responseCode = snapResponse.getResponseCode();
		QLog.log(TAG, "response Code from verify server is :" + responseCode);

		// Nothing is sent. Result 101 is set and the counts from earlier rounds are kept.
		if (responseCode == EnumInitResponseCode.BACKUP_NOT_NECESSARY)
		{
			result = 101;
			return result;
		}

		try
		{
			list = InitializeBackupRequest(snapResponse);
		}
		catch (UserCancelException e)
		{
			e.printStackTrace();
			result = BaseListenerResult.RESULT_CODE_USER_CANCEL;
			throw e;
		}

		// The list is never empty here because InitializeBackupRequest returns null instead. So
		// reqsize is at least 1 and loopPart is finite.
		if (list != null)
		{
			int reqsize = list.size();

			QLog.log(TAG, "request size is :" + reqsize);

			// Each request advances progress by an equal share: with 4 requests the reported
			// percents are 25, 50, 75 and 100.
			float loopPart = 1.0f / reqsize;
			for (int i = 0; i < reqsize; i++)
			{
				BackupRequest request = list.get(i);
				if (request.getCategory() == SyncableItem.CATEGORY_TEXT)
				{
					notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_SENDING_DATA, Math.round(((i + 1) * (loopPart) * 100)), request.toArray());

					byte[] data = agent.buildTextBackupRequest(request);

					String debugData = new String(data);
					QLog.log(TAG, debugData);
					InputStream respStream;
					String requestURL = account.appendTicket(ConfigUtils.getSnapshotBackupURL());

					List paralist = new ArrayList();
					String sign = TicketUtils.generateSignature(paralist);
					StringBuilder sb = new StringBuilder(requestURL);
					sb.append("&appid=10");
					sb.append("&sign_method=md5");
					sb.append("&sign=" + sign);
					requestURL = sb.toString();
					

					// log the base URL only, the full one carries the ticket
					QLog.log(TAG, "URL:" + ConfigUtils.getSnapshotBackupURL());
					
					Map<String,String> headers = new HashMap<String,String>();
					headers.put("category", "text");
					// The task's target URL travels as a header, while the post goes to the shared
					// backup URL.
					headers.put("url", this.targetURL);
					

					respStream = postRequest(requestURL, headers, data,gzip);

					// onTransfer fires right after the post, before the response is read, so the
					// handler hears of items even if the server then rejects them.
					if (dataHandler != null)
					{
						Iterator<SyncableItem> it = request.iterator();
						List<SyncableItem> itemlist = new ArrayList<SyncableItem>();
						while (it.hasNext())
						{
							SyncableItem item = it.next();
							itemlist.add(item);
						}
						dataHandler.onTransfer(itemlist.toArray(new SyncableItem[0]));
					}

					try
					{
						String resp = StreamUtils.readFromStream(respStream,gzip);

						ResponseRetriever retriever = new ResponseRetriever(resp);
						if (retriever.getResult() == BaseListenerResult.RESULT_CODE_OK)
						{
							BackupResponse response = agent.handleDataBackupResponse(retriever.getData());
							stat.setBackupResponse(response);
						}
						else
						{
							ProtocolTextHandler handler = new ProtocolTextHandler(retriever.getResult(), retriever.getData());
							handler.handle();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						throw new NetworkErrorException("bad stream");
					}
				}
				else if (request.getCategory() == SyncableItem.CATEGORY_FILE)
				{
					String requestURL;

					notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_SENDING_DATA, Math.round(((i + 1) * (loopPart) * 100)), request.toArray());

					requestURL = account.appendTicket(ConfigUtils.getSnapshotBackupURL());

					List paralist = new ArrayList();
					String sign = TicketUtils.generateSignature(paralist);
					StringBuilder sb = new StringBuilder(requestURL);
					sb.append("&appid=10");
					sb.append("&sign_method=md5");
					sb.append("&sign=" + sign);
					requestURL = sb.toString();
					

					// log the base URL only, the full one carries the ticket
					QLog.log(TAG, "URL:" + ConfigUtils.getSnapshotBackupURL());

					// One uploader serves the whole batch and is closed after every file in the
					// finally below.
					FileUploaderV2 fileUploader = new FileUploaderV2(this.targetURL);

					Iterator<SyncableItem> it = request.iterator();
					List<FileItem> filelist = new ArrayList<FileItem>();
					while (it.hasNext())
					{
						SyncableItem item = it.next();
						// Items that are not already FileItems are wrapped so every entry can go
						// to uploadFile.
						if (item instanceof FileItem)
						{
							FileItem fitem = (FileItem) item;
							filelist.add(fitem);
						}
						else
						{
							FileItem fitem = new FileItem(item);
							filelist.add(fitem);
						}
					}

					// The first failing file throws, so the rest of this batch and later requests
					// are not sent.
					for (int j = 0; j < filelist.size(); j++)
					{
						try
						{
							FileItem fitem = filelist.get(j);
							fileUploader.uploadFile(requestURL, fitem);
							int code = fileUploader.getResponseCode();
							// As with text, the handler is told of the transfer before the status
							// code is checked.
							if (dataHandler != null)
							{
								dataHandler.onTransfer(new SyncableItem[]
								{ fitem });
							}
							if (code == 200)
							{
								String response = null;

								InputStream respStream = fileUploader.getResponseStream();

								try
								{
									// A read failure is logged and ends the task as a network error.
									response = StreamUtils.readFromStandardStream(respStream);
								}
								catch (IOException e1)
								{
									e1.printStackTrace();
									throw new NetworkErrorException("bad stream");
								}
								QLog.log(TAG, response);

								ResponseRetriever retriever = new ResponseRetriever(response);
								int r = retriever.getResult();

								if (r == BaseListenerResult.RESULT_CODE_OK)
								{
									// This OK value is overwritten by the 103 or 104 set at the
									// end of the method.
									this.result = BaseListenerResult.RESULT_CODE_OK;
									BackupResponse resp = agent.handleDataBackupResponse(retriever.getData());
									stat.setBackupResponse(resp);
								}
								else
								{
									ProtocolTextHandler handler = new ProtocolTextHandler(retriever.getResult(), retriever.getData());
									handler.handle();
								}
							}
							else
							{
								try
								{
									QLog.log(TAG, "code is :" + code + " response : " + StreamUtils.readFromStandardStream(fileUploader.getResponseStream()));
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								// A non-200 status becomes BadResponseFormatException, which
								// start() reports as -9 with the status code.
								throw new BadResponseFormatException(code, "server response error");
							}
						}
						finally
						{
							// Close failures are ignored so that they cannot hide the upload
							// result or exception.
							try
							{
								fileUploader.close();
							}
							catch (IOException e)
							{
							}
						}
					}
				}
			}

			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_BACKUP_SENDING_DATA, 100, null);
		}

		// This overwrites any result set earlier in the round. For example, 10 input snapshots
		// with 10 prepared items give 103, while 7 prepared items give 104.
		realBackupCount = realToBackupCount;
		if (realBackupCount == totalToBackupCount)
		{
			result = 103;
		}
		else
		{
			result = 104;
		}

		return result;
	}

	@SuppressWarnings("incomplete-switch")
	private List<BackupRequest> InitializeBackupRequest(SnapshotResponse snapResponse) throws UserCancelException
	{
		List<BackupRequest> backupList = null;

		if (snapResponse.getResponseCode() == EnumInitResponseCode.BACKUP_FULL
		        || snapResponse.getResponseCode() == EnumInitResponseCode.BACKUP_PART)
		{
			backupList = new ArrayList<BackupRequest>();

			BackupRequest currentRequest = null;

			/*
			 * Put all snapshots into a list
			 */
			List<Snapshot> snapshots = new ArrayList<Snapshot>();
			// For a partial verdict only the hashes the server returned are used. Iteration stops
			// at the first null or invalid key, and hashes unknown to the agent are dropped.
			if (snapResponse.getResponseCode() == EnumInitResponseCode.BACKUP_PART)
			{
				Iterator<Snapshot> it = snapResponse.iterator();

				while (it.hasNext())
				{
					Snapshot snapshotKey = it.next();
					if (null == snapshotKey || !snapshotKey.valid())
						break;

					if (agent != null)
					{
						Snapshot snapshot = agent.getSnapshot(snapshotKey.hash());
						if (snapshot != null)
							snapshots.add(snapshot);
					}
				}
			}
			else
			{
				// For a full verdict every snapshot the agent holds is sent to the handler.
				if (agent != null)
				{
					Iterator<Snapshot> it = agent.iterator();
					while (it.hasNext())
					{
						Snapshot snapshot = it.next();
						snapshots.add(snapshot);
					}
				}
			}

			/*
			 * fetch all data from DataHandler
			 */
			List<SyncableItem> dataList = null;
			if (dataHandler != null)
			{
				dataList = dataHandler.onPrepareData(snapshots);
			}

			if (dataList != null && dataList.size() > 0)
			{
				realToBackupCount += dataList.size();
				for (int i = 0; i < dataList.size(); i++)
				{
					SyncableItem item = dataList.get(i);
					QLog.log(TAG, "Now valid this item :" + item);
					if (Utils.valid(item) == false)
					{
						QLog.log(TAG, "This item is invalid");
						continue;
					}
					else
						QLog.log(TAG, "This item is valid");

					if (currentRequest == null)
					{
						currentRequest = new BackupRequest(item.category());
					}

					if (currentRequest.getCategory() == item.category())
					{
						boolean result = checkRequestSize(currentRequest, item, item.category());
						// The zero-size check lets an item that fails the size test join a request
						// that reports zero size. So an oversized item does not leave an empty
						// request behind.
						if (result || currentRequest.getSize() == 0)
						{
							currentRequest.addItem(item);
						}
						else
						{
							backupList.add(currentRequest);

							currentRequest = new BackupRequest(item.category());
							currentRequest.addItem(item);
						}
					}
					else
					{
						// A category change closes the current request even when it has room left.
						backupList.add(currentRequest);

						currentRequest = new BackupRequest(item.category());
						currentRequest.addItem(item);
					}

				}
				
				// The last open request is added here because the loop only adds a request when it
				// starts a new one.
				if (currentRequest != null && currentRequest.getSize() != 0)
					backupList.add(currentRequest);

				// This 103 or 104 is set only when items were prepared, and startBackupTask
				// overwrites it once the round completes.
				switch (snapResponse.getResponseCode())
				{
				case BACKUP_FULL:
					result = 103;
					break;
				case BACKUP_PART:
					result = 104;
					break;
				}
			}
		}

		if (backupList == null || backupList.size() <= 0)
		{
			backupList = null;
		}

		return backupList;
	}

	private void resetToUse()
	{
		agent.reset();
	}

	/**
	 * Sums the request's current size and the item's SizeUtils.sizeof. It returns true within
	 * 51200 for text or 52428800 for files. For example, 50000 plus 2000 is 52000, so a text item
	 * is refused. Any other category is always refused.
	 */
	private boolean checkRequestSize(SyncRequest req, SyncableItem item, int category)
	{
		boolean bRet = false;
		if (category == SyncableItem.CATEGORY_TEXT)
		{
			if (req.getSize() + SizeUtils.sizeof(item) <= 51200)
				bRet = true;
		}
		else
		{
			if (category == SyncableItem.CATEGORY_FILE)
			{
				if (req.getSize() + SizeUtils.sizeof(item) <= 52428800)
					bRet = true;
			}
		}
		return bRet;
	}

	@Override
	public String hash()
	{
		// The identity depends only on the target URL: URL "x" hashes the string "x300", so tasks
		// for the same URL share a hash.
		return MD5Utils.digest(targetURL + 300);
	}

	@Override
	public int getProgressStatus()
	{
		return step;
	}

	@Override
	public String getStepDiscription(int step)
	{
		String s = null;
		switch(step)
		{
		case ProgressListener.PROGRESS_SNAPSHOT_BACKUP_START_PREPARE:
			s = "PROGRESS_BACKUP_START_PREPARE";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_BACKUP_RECEIVE_SNAPSHOT_RESPONSE :
			s = "PROGRESS_BACKUP_RECEIVE_SNAPSHOT_RESPONSE";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_BACKUP_SEND_DATA_FINISH :
			s = "PROGRESS_BACKUP_SEND_DATA_FINISH";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_BACKUP_SENDING_DATA :
			s = "PROGRESS_BACKUP_SENDING_DATA";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_BACKUP_START_SEND_DATA :
			s = "PROGRESS_BACKUP_START_SEND_DATA";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_BACKUP_START_SEND_SNAPSHOT :
			s = "PROGRESS_SNAPSHOT_BACKUP_START_SEND_SNAPSHOT";
			break;
		default :
			s = "UNKNOWN STEP";
		}
		return s;
	}
	
	@Override
	protected void notifyFinish()
	{
		this.endTime = System.currentTimeMillis();
		// Step is forced to 100 and the status to finished whatever the last progress step was.
		this.step = 100;
		this.status = TaskStatus.FINISHED;
		
		stat.result = result;
		stat.elapse = endTime - startTime;
		stat.message = errorMsg;
		
		if (listener != null)
		{
			// Listener failures are only printed, so super.notifyFinish always runs.
			try
			{
				listener.onFinish(stat);
			}
			catch (Exception E)
			{
				E.printStackTrace();
			}
		}
		super.notifyFinish();
	}

	@Override
	protected void notifyProgress(int step, String message, int percent, SyncableItem[] item)
	{
		// Percent and step are stored before the listener call, so getProgressStatus reflects the
		// step even if the listener throws.
		this.percent = percent;
		this.step = step;
		if (listener != null)
		{
			try
			{
				listener.onProgress(step, message, percent, item);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void notifyCancel()
	{
		if (listener != null)
		{
			try
			{
				// Only informs the listener and leaves result and the counters untouched.
				listener.onTerminated();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void notifyError(int errorCode, String errorMsg)
	{
		// Stored so that notifyFinish can place this code and message in stat.
		this.result = errorCode;
		this.errorMsg = errorMsg;
		if (listener != null)
		{
			try
			{
				listener.onError(errorCode, errorMsg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
