/*
 * Runs a snapshot-driven restore against one target URL. start() asks the data handler for the
 * snapshots the device already holds, posts them to the verify endpoint, and receives a response
 * listing what the server wants restored. That response is split into batched requests, and each
 * one is posted to the restore endpoint. Text replies are decoded by the session agent, file
 * replies are parsed as multipart data into a FileItem, and every item goes to the data handler
 * and the progress listener. The counts are kept in fields and copied into the statistics at
 * finish, and result becomes the reported result code.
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
import com.welrerio.syncclient.protocol.SyncSessionAgent;
import com.welrerio.syncclient.utils.ConfigUtils;
import com.welrerio.syncclient.utils.MD5Utils;
import com.welrerio.syncclient.utils.NetworkUtils;
import com.welrerio.syncclient.utils.StreamUtils;
import com.welrerio.syncclient.utils.TicketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileDownloadException;
import org.apache.commons.fileupload.FileDownloadItem;
import org.apache.commons.fileupload.FileDownloader;
import org.apache.commons.fileupload.ResponseContext;
import org.apache.commons.fileupload.disk.MemoryFileItemFactory;
import org.apache.commons.fileupload.disk.MemoryResponseContext;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapShotRestoreTaskV2 extends AbstractTask
{
	private static final String TAG = "SnapShotRestoreTaskV2";

	/**
	 * targetURL also seeds hash() and is sent as the "url" header on each restore post.
	 */
	protected String targetURL;
	protected SnapShotRestoreResponse initResponse;
	protected SessionAgent agent;
	protected ProgressListener listener;
	protected DataHandler dataHandler;

	/**
	 * Number of snapshots supplied by the data handler, stored as the input restore count.
	 */
	protected int givenExistRestoreCount = 0;
	/**
	 * Number of valid snapshots decoded from the server response, raised by
	 * InitializeRestoreRequest.
	 */
	protected int realToRestoreCount = 0;
	/**
	 * Raised per reply in the loop, then set to realToRestoreCount at the end of the restore step
	 * and stored as the indeed restore count.
	 */
	protected int realRestoreCount = 0;

	public SnapShotRestoreTaskV2(SyncAccount account, ProgressListener
			progressListener, DataHandler handler, String targetUrl)
	{
		super(account);
		this.targetURL = targetUrl;
		agent = new SyncSessionAgent(targetUrl);
		this.listener = progressListener;
		this.dataHandler = handler;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	/**
	 * Sends the snapshot list already loaded into the agent and returns the decoded server
	 * response, but only on an OK result. A non-OK result goes to ProtocolTextHandler, and if
	 * handle() returns without throwing, control falls through to the final NetworkErrorException.
	 * Stream and response-format failures also surface as NetworkErrorException, and the
	 * connection is closed in every case.
	 */
	protected SnapshotResponse startCheckSnapshot() throws UserCancelException, NetworkErrorException, AuthorizeException,
	BadDataRequestException, BadRequestFormatException, CommonErrorException, UnknownError
	{
		byte[] request = agent.buildSnapshotRequest(400);
		String s = new String(request);
		QLog.log(TAG, s);
		try
		{
			String url = account.appendTicket(ConfigUtils.getSnapshotVerifyURL());
			List p = new ArrayList();
			// The signature is computed over an empty parameter list, so it does not depend on the
			// request body or the ticket.
			String sign = TicketUtils.generateSignature(p);
			StringBuilder sb = new StringBuilder(url);
			sb.append("&appid=").append(10);
			sb.append("&sign_method=md5");
			sb.append("&sign=" + sign);
			url = sb.toString();
			// the full url carries the account ticket, so only the base url is logged
			QLog.log(TAG, "URL:" + ConfigUtils.getSnapshotVerifyURL());


			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_START_SEND_SNAPSHOT);


			// This check comes after the progress event, so listeners see the send step even when
			// the server is unreachable.
			if (!NetworkUtils.isServerReachable())
			{
				throw new NetworkErrorException("can't connect to server");
			}

			Map headers = new HashMap();
			headers.put("Content-Type", "application/welrerio-snapshot");

			InputStream in = postRequest(url, headers, request, gzip);
			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVE_SNAPSHOT_RESPONSE);
			// The same gzip flag used for posting is used to decode the reply.
			s = StreamUtils.readFromStream(in, gzip);

			QLog.log("SnapShotRestoreTask", s);
			ResponseRetriever retriever = new ResponseRetriever(s);
			if (retriever.getResult() == BaseListenerResult.RESULT_CODE_OK)
			{
				SnapshotResponse response = agent.handleSnapshotRestoreResponse(retriever.getData());

				return response;
			}
			else
			{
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
			// This also runs after a successful return, so the reply must already be fully read
			// into a string by readFromStream.
			closeConnection();
		}

		throw new NetworkErrorException("bad syncml data receive from server");
	}

	/**
	 * Drives the whole task and always returns 0; the outcome goes out through result and the
	 * listener. Every exception is caught and mapped to an error code via notifyError. The finally
	 * block always writes the counts into stat and calls notifyFinish, so listeners get onFinish
	 * even after an error.
	 */
	@Override
	public int start()
	{	
		try
		{
			super.start();

			SnapshotResponse snapResponse = null;
			notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_START_PREPARE);
			// With no handler or a null list nothing is sent, snapResponse stays null, and the
			// task finishes without an error.
			if (dataHandler != null)
			{
				List<Snapshot> list = dataHandler.onPrepareSnapshot();
				if (list != null)
				{
					this.givenExistRestoreCount = list.size();
					// The agent must hold the snapshots before startCheckSnapshot builds its
					// request from them.
					agent.setSnapshots(list);
					snapResponse = startCheckSnapshot();
				}
				else
				{
					QLog.log(TAG, "snapshot list is given NULL , so let's exit this task ...................... !!");
				}
			}
			if(null != snapResponse)
			{
				notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA);
				startRestoreTask(snapResponse);
				notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_DATA_RECEIVED);
			}
			else
			{
				QLog.log(TAG, "response is null , it's strange , so let's exit this task ...................... !!");
			}

			// Reached only on the normal path; after an exception the agent is not reset here.
			reset();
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
			notifyError(-3, "Bad request");
		}
		catch (BadResponseFormatException e)
		{
			e.printStackTrace();
			notifyError(-9, "Bad response code:" + e.getCode() + " msg:" + e.getMessage());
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
			stat.misc.put(Statistics.INPUT_RESTORE_COUNT, givenExistRestoreCount);
			stat.misc.put(Statistics.INDEED_RESTORE_COUNT, realRestoreCount);

			QLog.log(TAG, "alreadyHasItemCount :" + (givenExistRestoreCount) + " realRestoreCount:" + (realRestoreCount));
			notifyFinish();
		}
		return 0;
	}

	/**
	 * Turns the server's decision into downloads and a result code. RESTORE_NOT_NECESSARY sets the
	 * constant 102 with zero counts. Otherwise each batched request is posted in order and its
	 * reply delivered. The result then becomes 105 when items were restored and none were given,
	 * 106 when both counts are nonzero, and stays unchanged when nothing was restored.
	 */
	private int startRestoreTask(SnapshotResponse snapResponse) throws UserCancelException, AuthorizeException,
	NetworkErrorException, BadDataRequestException, BadRequestFormatException,
	BadResponseFormatException, CommonErrorException, UnknownError
	{
		EnumInitResponseCode code = snapResponse.getResponseCode();

		if(code == EnumInitResponseCode.RESTORE_NOT_NECESSARY)
		{
			result = 102;
			realToRestoreCount = 0;
			realRestoreCount = 0;
		}
		else
		{
			List<RestoreRequest> requests;

			try
			{
				requests = InitializeRestoreRequest(snapResponse);
			}
			catch (UserCancelException e)
			{
				e.printStackTrace();
				result = BaseListenerResult.RESULT_CODE_USER_CANCEL;
				// A cancel while batching ends the step without contacting the restore endpoint.
				return result;
			}


			if (requests != null)
			{
				int reqsize = requests.size();

				QLog.log(TAG, "request size is :" + reqsize);
				// reqsize is at least 1 here because InitializeRestoreRequest returns null for an
				// empty list, so the division is finite.
				float gap = 1.f / reqsize ;
				notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA, 0, null);
				// Requests whose category is neither text nor file are skipped with no post and no
				// progress event.
				for (int i = 0; i < reqsize; i++)
				{
					RestoreRequest r = requests.get(i);

					if(r.getCategory() == SyncableItem.CATEGORY_TEXT)
					{
						byte[] request = agent.buildRestoreRequest(r);
						String s = new String(request);
						QLog.log(TAG, s);
						String url = account.appendTicket(ConfigUtils.getSnapshotRestoreURL());
						List p = new ArrayList();
						String sign = TicketUtils.generateSignature(p);
						StringBuilder sb = new StringBuilder(url);
						sb.append("&appid=").append(10);
						sb.append("&sign_method=md5");
						sb.append("&sign=" + sign);
						url = sb.toString();
						// the full url carries the account ticket, so only the base url is logged
						QLog.log(TAG, "URL:" + ConfigUtils.getSnapshotRestoreURL());
						Map headersAccg = new HashMap();
						headersAccg.put("category", "text");
						headersAccg.put("url", targetURL);
						InputStream in = postRequest(url, headersAccg, request, gzip);
						try
						{
							s = StreamUtils.readFromStream(in, gzip);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							throw new NetworkErrorException("bad stream");
						}
						ResponseRetriever retriever = new ResponseRetriever(s);
						if (retriever.getResult() == BaseListenerResult.RESULT_CODE_OK)
						{
							RestoreResponse rsp = agent.handleTextDataRestoreResponse(retriever.getData());

							if (dataHandler != null)
							{
								boolean conti = dataHandler.onTransfer(rsp.toArray());
								// A false return from the handler stops all remaining requests;
								// the final 100 percent event and the result code still follow.
								if (!conti) break;
							}

							// Percent after request i is round((i+1)/reqsize*100); with three
							// requests this gives 33, 67 and 100.
							notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA, Math.round(((i+1)*gap*100)), rsp.toArray());
							realRestoreCount += rsp.size();

							stat.setRestoreResponse(rsp);
						}
						else
						{
							// For a non-OK result handle() is expected to raise the matching
							// exception; if it returns, the loop moves on to the next request.
							new ProtocolTextHandler(retriever.getResult(),
									retriever.getData()).handle();
						}

					}
					else if(r.getCategory() == SyncableItem.CATEGORY_FILE)
					{
						byte[] request = agent.buildRestoreRequest(r);
						String url = account.appendTicket(ConfigUtils.getSnapshotRestoreURL());
						List p = new ArrayList();
						String sign = TicketUtils.generateSignature(p);
						StringBuilder sb = new StringBuilder(url);
						sb.append("&appid=").append(10);
						sb.append("&sign_method=md5");
						sb.append("&sign=" + sign);
						url = sb.toString();
						// the full url carries the account ticket, so only the base url is logged
						QLog.log(TAG, "URL:" + ConfigUtils.getSnapshotRestoreURL());

						Map headersAccg = new HashMap();
						headersAccg.put("category", "file");
						headersAccg.put("url", targetURL);

						InputStream in = postRequest(url, headersAccg, request, gzip);

						String encoding = this.getResponseContentEncoding();
						String contentType = this.getResponseContentType();
						long contentLength = this.getResponseContentLength();

						// The response content length is cast to int for the in-memory context.
						ResponseContext ctx = new MemoryResponseContext(encoding, contentType, (int)contentLength, in);

						FileDownloader downloader = new FileDownloader(new MemoryFileItemFactory());
						try
						{
							List<FileDownloadItem> files = downloader
							.parseRequest(ctx);
							Iterator<FileDownloadItem> iter = files.iterator();
							// There is one FileItem per reply, so if several file parts arrive,
							// the last part's stream, name and path overwrite earlier ones.
							FileItem fitem = new FileItem();
							String jsonStr = null;
							while (iter.hasNext())
							{
								FileDownloadItem item = iter.next();

								if (item.isFormField())
								{
									String name = item.getFieldName();
									name = new String(name.getBytes(), "utf-8");
									String value = item.getString();
									// The value is re-decoded from its ISO-8859-1 bytes as UTF-8,
									// turning text read one byte per char back into UTF-8
									// characters; the name goes through the platform default
									// charset instead.
									value = new String(value.getBytes("ISO-8859-1"),"utf-8");
									System.out.println("普通输入项：" + name + " = " + value);

									if(name.equalsIgnoreCase("__x__protocol"))
									{
										//has syncable items properities
										jsonStr = value;
									}
								}
								else
								{
									String filename = item.getName();
									filename = new String(filename.getBytes(), "utf-8");
									System.out.println("filename = " + filename);

									fitem.setStream(item.getInputStream());
									fitem.setFileName(filename);
									fitem.setFilePath(item.getFieldName());

								}
							}

							// Without a protocol part, the item carries only the file stream, name
							// and path; a JSON parse error is printed and the item is still
							// delivered.
							if (jsonStr != null)
							{
								try
								{
									//parse it
									JSONObject jsonObj = new JSONObject(jsonStr);
									// optString yields an empty string for a missing key, so
									// absent fields become empty rather than null.
									String snapshot = jsonObj.optString("snapshot");
									String name = jsonObj.optString("name");
									String path = jsonObj.optString("path");
									String description = jsonObj.optString("description");

									fitem.setSnapshot(snapshot);
									fitem.setName(name);
									fitem.setPath(path);
									fitem.setDescription(description);

									JSONObject propJsonObj = jsonObj.optJSONObject("properties");

									if (propJsonObj != null)
									{
										Iterator<String> propIter = propJsonObj.keys();
										while (propIter.hasNext())
										{
											String key = propIter.next();
											String value = propJsonObj.optString(key);
											fitem.properties().put(key, value);
										}
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}


							if (dataHandler != null)
							{
								boolean conti = dataHandler.onTransfer(
										new SyncableItem[] { fitem });
								if (!conti)
									break;
							}

							notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA, Math.round(((i+1)*gap*100)), new SyncableItem[] { fitem });

							// Each file reply counts as one restored item, whereas a text reply
							// adds rsp.size().
							realRestoreCount++;
						}
						catch (FileDownloadException e)
						{
							e.printStackTrace();
							throw new NetworkErrorException("bad multipart data");
						}
						catch (IOException e)
						{
							e.printStackTrace();
							throw new NetworkErrorException("bad stream");
						}
					}
				}

				notifyProgress(ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA, 100, null);
			}


			// From here on the reported count is the number of valid snapshots the server asked
			// for, replacing the tally from the loop.
			realRestoreCount = realToRestoreCount;

			if (realRestoreCount != 0 && (givenExistRestoreCount == 0))
			{
				result = 105;
			}
			else if (realRestoreCount != 0 && (givenExistRestoreCount != 0))
			{
				result = 106;
			}
		}
		return result;
	}

	/**
	 * Builds the ordered request list for RESTORE_FULL or RESTORE_PART; other codes yield null.
	 * Null and invalid snapshots are dropped, and each kept one raises realToRestoreCount.
	 * Consecutive text snapshots share a request while the last request's getSize() is at most 10.
	 * A file snapshot or a change of category starts a new request, so text, text, file, text
	 * gives [text, text], [file], [text]. An empty list returns null.
	 */
	private List<RestoreRequest> InitializeRestoreRequest(SnapshotResponse snapResponse) throws UserCancelException
	{
		List<RestoreRequest> requests = null;

		if (snapResponse.getResponseCode() == EnumInitResponseCode.RESTORE_FULL
		        || snapResponse.getResponseCode() == EnumInitResponseCode.RESTORE_PART)
		{
			requests = new ArrayList<RestoreRequest>();
			List<Snapshot> respList = new ArrayList<Snapshot>();

			Iterator<Snapshot> respIter = snapResponse.iterator();
			while (respIter.hasNext())
			{
				Snapshot snapshotKey = respIter.next();
				if (null != snapshotKey && snapshotKey.valid())
				{
					respList.add(snapshotKey);
					realToRestoreCount++; // 從響應包中decode出來有需要restore的消息數量
				}
			}

			for (Snapshot rq : respList)
			{
				int category = rq.category;

				if (requests.size() == 0)
				{
					RestoreRequest r = new RestoreRequest(category);
					r.addItem(rq);
					requests.add(r);
				}
				else
				{
					RestoreRequest top = requests.get(requests.size()-1);

					if (category == top.getCategory() && category == SyncableItem.CATEGORY_TEXT && top.getSize() <= 10)
					{
						top.addItem(rq);
					}
					else
					{
						RestoreRequest r = new RestoreRequest(category);
						r.addItem(rq);
						requests.add(r);
					}
				}
			}
		}


		return (requests == null || requests.size() <= 0) ? null : requests;
	}

	private void reset()
	{
		agent.reset();
	}

	/**
	 * Tasks with the same target URL get the same hash, which SyncTaskManager uses to refuse a
	 * second start while one is active; String.valueOf turns a null URL into "null".
	 */
	@Override
	public String hash()
	{
		StringBuilder sb = new StringBuilder(String.valueOf(targetURL));
		String seed = sb.append(400).toString();
		return MD5Utils.digest(seed);
	}

	/**
	 * Fills stat from the fields before calling the listener; a listener exception is printed and
	 * super.notifyFinish still runs.
	 */
	@Override
	protected void notifyFinish()
	{
		endTime = System.currentTimeMillis();
		step = 100;
		status = TaskStatus.FINISHED;
		stat.result = result;
		stat.elapse = (endTime - startTime);
		stat.message = errorMsg;

		if (listener != null)
		{
			try
			{
				listener.onFinish(stat);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		super.notifyFinish();
	}

	@Override
	protected void notifyProgress(int step, String message, int percent, SyncableItem[] items)
	{
		// The step is stored so getProgressStatus, and the start check in SyncTaskManager, see the
		// latest value.
		this.percent = percent;
		this.step = step;

		if (listener != null)
		{
			try
			{
				listener.onProgress(step, message, percent, items);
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
		// The result set here is what notifyFinish copies into stat.result.
		result = errorCode;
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

	@Override
	public int getProgressStatus()
	{
		return step;
	}

	@Override
	public String getStepDiscription(int step)
	{
		// Any step not covered by the switch reports "UNKNOWN STEP".
		String desc = "UNKNOWN STEP";

		switch (step)
		{
		case ProgressListener.PROGRESS_SNAPSHOT_RESTORE_START_PREPARE:
			desc = "PROGRESS_RESTORE_START_PREPARE";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_RESTORE_START_SEND_SNAPSHOT:
			desc = "PROGRESS_RESTORE_START_SEND_SNAPSHOT";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVE_SNAPSHOT_RESPONSE:
			desc = "PROGRESS_RESTORE_RECEIVE_SNAPSHOT_RESPONSE";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA:
			desc = "PROGRESS_RESTORE_RECEIVEING_DATA";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_RESTORE_DATA_RECEIVED:
			desc = "PROGRESS_RESTORE_DATA_RECEIVED";
			break;
		case ProgressListener.PROGRESS_SNAPSHOT_RESTORE_FINISH:
			desc = "PROGRESS_RESTORE_FINISH";
			break;
		}

		return desc;
	}
}
