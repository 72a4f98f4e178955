package com.welrerio.syncclient.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.host.BackupServer;
import com.welrerio.syncclient.account.SyncAccount;
import com.welrerio.syncclient.exception.TaskAlreadyRunningException;
import com.welrerio.syncclient.utils.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backup client's jobs, run through SyncTaskManager and the real tasks against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskManagerTest {

	private static final String TICKET = "session-1";
	private BackupServer server;
	private final SyncAccount account = new SyncAccount(TICKET);
	private final SyncTaskManager manager = SyncTaskManager.getInstance();

	@Before
	public void setUp() throws Exception {
		server = new BackupServer(TICKET);
		System.setProperty("syncclient.server.url", server.url());
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("syncclient.server.url");
	}

	/** Offers the given items once, keeps what comes back. */
	static class Handler implements DataHandler {
		List<SyncableItem> items;
		List<SyncableItem> received = new ArrayList<SyncableItem>();
		boolean offered;

		Handler(SyncableItem... items) {
			this.items = Arrays.asList(items);
		}

		public List<Snapshot> onPrepareSnapshot() {
			List<Snapshot> list = new ArrayList<Snapshot>();
			for (SyncableItem item : offered ? new ArrayList<SyncableItem>() : items) {
				list.add(new Snapshot(item.category(), item.snapshot(), item));
			}
			offered = true;
			return list;
		}

		public List<SyncableItem> onPrepareData(List<Snapshot> snapshots) {
			List<SyncableItem> data = new ArrayList<SyncableItem>();
			for (Snapshot s : snapshots) {
				data.add((SyncableItem) s.obj);
			}
			return data;
		}

		public boolean onTransfer(SyncableItem[] transferred) {
			received.addAll(Arrays.asList(transferred));
			return true;
		}
	}

	static class Listener implements ProgressListener {
		int error;

		public void onError(int code, String message) {
			error = code;
		}

		public void onFinish(Statistics statistics) {
		}

		public void onProgress(int step, String description, int progress, Object stepResult) {
		}

		public void onTerminated() {
		}
	}

	private int run(AbstractTask task) throws Exception {
		manager.start(task);
		return await(task);
	}

	private int await(AbstractTask task) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (task.getStatus() != TaskStatus.FINISHED && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(TaskStatus.FINISHED, task.getStatus());
		return task.getResult();
	}

	private int backup(SyncAccount account, Listener listener, SyncableItem... items) throws Exception {
		return run(manager.obtainSnapShotBackupTaskV2(account, listener, new Handler(items), "sms", "sms"));
	}

	private Handler restore(SyncableItem... present) throws Exception {
		Handler handler = new Handler(present);
		handler.offered = present.length == 0;
		assertEquals(present.length == 0 ? 105 : 106,
				run(manager.obtainSnapShotRestoreTaskV2(account, handler, new Listener(), "sms")));
		return handler;
	}

	private static byte[] bytes(SyncableItem item) {
		return StreamUtils.readToBytes(item.stream());
	}

	@Test
	public void textItemsComeBackWithTheirBytes() throws Exception {
		String[] texts = {"first message", "zweite Nachricht \u00e9\u4e2d"};
		assertEquals(103, backup(account, new Listener(), new TextItem("0", texts[0]), new TextItem("1", texts[1])));

		Handler restored = restore();
		assertEquals(2, restored.received.size());
		for (SyncableItem item : restored.received) {
			assertArrayEquals(texts[Integer.parseInt(item.name())].getBytes(), bytes(item));
		}
	}

	@Test
	public void onlyWhatTheOtherSideLacksIsSent() throws Exception {
		TextItem a = new TextItem("a", "one"), b = new TextItem("b", "two"), c = new TextItem("c", "three");
		assertEquals(103, backup(account, new Listener(), a, b));
		assertEquals(101, backup(account, new Listener(), a, b));
		assertEquals(104, backup(account, new Listener(), a, b, c));

		Handler restored = restore(a);
		assertEquals(2, restored.received.size());
		assertEquals(102, run(manager.obtainSnapShotRestoreTaskV2(account, new Handler(a, b, c), new Listener(), "sms")));
	}

	@Test
	public void unreachableServerEndsInNetworkError() throws Exception {
		server.stop();
		Listener listener = new Listener();
		assertEquals(10, backup(account, listener, new TextItem("a", "one")));
		assertEquals(10, listener.error);
	}

	@Test
	public void fileComesBackWithItsBytesAndName() throws Exception {
		byte[] content = new byte[70000];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 31);
		}
		assertEquals(103, backup(account, new Listener(), new FileItem("photo.png", content, "/", "image/png")));

		Handler restored = restore();
		FileItem item = (FileItem) restored.received.get(0);
		assertEquals("photo.png", item.name());
		assertArrayEquals(content, bytes(item));
	}

	@Test
	public void cloudCountIsTheNumberOfItemsBackedUp() throws Exception {
		backup(account, new Listener(), new TextItem("a", "one"), new TextItem("b", "two"), new TextItem("c", "three"));
		final int[] answer = {-2, -2};
		RequestSizeTask task = new RequestSizeTask("sms", TICKET, new RequestSizeTask.RequestSizeListener() {
			public void onResponse(int code, int size, String description) {
				answer[0] = code;
				answer[1] = size;
			}

			public void onCancel() {
			}
		});
		task.run();
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[] {0, 3}, answer);
	}

	@Test
	public void configBlobComesBack() throws Exception {
		byte[] blob = {1, 2, 3, 0, (byte) 0xff};
		final boolean[] backedUp = {false};
		run(manager.obtainConfigurationBackupTaskV2(account, new ConfigurationBackupTaskV2.ConfigurationBackupListener() {
			public void onBackup(boolean result) {
				backedUp[0] = result;
			}

			public void onError(int errCode, String errorMessage) {
			}
		}, "theme", new ConfigurationStream(blob, "colors", "2")));
		final ConfigurationStream[] restored = {null};
		run(manager.obtainConfigurationRestoreTaskV2(account, new ConfigurationRestoreTaskV2.ConfigurationRestoreListener() {
			public void onRestore(ConfigurationStream config) {
				restored[0] = config;
			}

			public void onError(int errCode, String errorMessage) {
			}
		}, "theme", "colors", "2"));
		assertEquals(true, backedUp[0]);
		assertArrayEquals(blob, restored[0].getData());
		assertEquals("2", restored[0].getVersion());
	}

	@Test
	public void invalidTicketEndsInAuthorizationError() throws Exception {
		Listener listener = new Listener();
		assertEquals(-1, backup(new SyncAccount("unknown"), listener, new TextItem("a", "one")));
		assertEquals(-1, listener.error);
	}

	@Test
	public void sameTaskIsRefusedWhileOneRunsEvenBehindAFinishedOne() throws Exception {
		backup(account, new Listener(), new TextItem("a", "one"));
		final CountDownLatch release = new CountDownLatch(1);
		AbstractTask running = manager.obtainSnapShotBackupTaskV2(account, new Listener(), new Handler(new TextItem("b", "two")) {
			public List<Snapshot> onPrepareSnapshot() {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return super.onPrepareSnapshot();
			}
		}, "sms", "sms");
		manager.start(running);
		try {
			manager.start(manager.obtainSnapShotBackupTaskV2(account, new Listener(), new Handler(), "sms", "sms"));
			fail("a second backup of the same target started while one runs");
		} catch (TaskAlreadyRunningException expected) {
		} finally {
			release.countDown();
		}
		assertEquals(103, await(running));
	}

	@Test
	public void fileThatDoesNotComeBackEndsInErrorNotSuccess() throws Exception {
		assertEquals(103, backup(account, new Listener(), new FileItem("photo.png", new byte[] {1, 2, 3}, "/", "image/png")));
		// the server that answers the file request no longer holds it and replies with an error, not multipart
		final BackupServer emptied = new BackupServer(TICKET);
		Listener listener = new Listener() {
			public void onProgress(int step, String description, int progress, Object stepResult) {
				if (step == ProgressListener.PROGRESS_SNAPSHOT_RESTORE_RECEIVEING_DATA) {
					System.setProperty("syncclient.server.url", emptied.url());
				}
			}
		};
		try {
			assertEquals(10, run(manager.obtainSnapShotRestoreTaskV2(account, new Handler(), listener, "sms")));
		} finally {
			emptied.stop();
		}
		assertEquals(10, listener.error);
	}
}
