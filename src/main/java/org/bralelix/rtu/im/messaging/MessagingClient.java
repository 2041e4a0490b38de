/*
 * Drives a messaging session over a polled core: a timer calls tick() every 100 ms, which drains
 * the core's event chain and then does either one connect/disconnect step or one send from the
 * command queue. Public methods only enqueue commands. The queue's head is executed, executed
 * again after COMMAND_TIMEOUT, and removed when a matching completion, FileSent or FileChunk event
 * arrives. A small state machine tracks the connection: startPolling and stopPolling set the
 * wanted state, and Online and Offline events move it on. Active uploads and downloads live in two
 * maps keyed by job id and are re-queued when the link comes back online.
 */
package org.bralelix.rtu.im.messaging;

import android.util.LongSparseArray;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.bralelix.rtu.im.core.Contact;
import org.bralelix.rtu.im.core.Core;
import org.bralelix.rtu.im.core.EventType;
import org.bralelix.rtu.im.core.EventsHandle;
import org.bralelix.rtu.im.messaging.tools.Logger;
import org.bralelix.rtu.im.messaging.tools.Utils;

class MessagingClient
{
	private static final String TAG = "rtuim";

	/**
	 * Connection states held in mState; the _SENT states mean the login or disconnect command has
	 * been executed and the client is waiting for an Online or Offline event.
	 */
	private static final int STATE_NONE = 100;
	private static final int STATE_OFFLINE = 101;
	private static final int STATE_DISCONNECTING = 102;
	private static final int STATE_DISCONNECTING_SENT = 103;
	private static final int STATE_CONNECTING = 104;
	private static final int STATE_CONNECTING_SENT = 105;
	private static final int STATE_ONLINE = 106;

	/**
	 * Timer period and initial delay in milliseconds, so tick() runs about ten times a second,
	 * starting at once.
	 */
	private static final long PERIOD = 100;
	private static final long DELAY = 0;
	/**
	 * A sent head command with no result after this many milliseconds is executed again; exactly
	 * 20000 ms still counts as waiting.
	 */
	private static final long COMMAND_TIMEOUT = 20 * 1000 /* ms */;

	/**
	 * Static, so one timer is shared by every instance; startPolling creates it only when it is
	 * null, and cancelPollingTask drops it.
	 */
	private static Timer mPollingTimer;

	/**
	 * Written under the lock by tick and the polling methods, and volatile so unlocked readers see
	 * the latest value.
	 */
	private volatile int mState;
	/**
	 * Whether the caller wants a connection; Online and Offline events check it to decide between
	 * staying up, reconnecting or shutting down.
	 */
	private volatile boolean mClientActive;
	/**
	 * Kept across sessions and executed again on every CONNECTING step; null after logout, which
	 * makes login() do nothing.
	 */
	private Commands.Login mLoginCommand;
	private final Core mImCore;
	private MessagingEventListener mListener;
	/**
	 * Pending commands in send order; only the head is ever executed, and access is guarded by
	 * this object's monitor.
	 */
	private final Queue<Commands.Command> mCommandQueue;
	/**
	 * Uploads in progress, keyed by job id, added when a new FileSent event confirms the head
	 * SendFile.
	 */
	private final LongSparseArray<FileTransferRequest> mFileTransfers;
	/**
	 * Downloads in progress, keyed by job id, added on the first FileChunk for the head
	 * DownloadFile.
	 */
	private final LongSparseArray<DownloadingFileTask> mDownloadingTasks;
	private String mDownloadsPath;

	/**
	 * With true, disconnect() executes at once instead of waiting behind queued commands.
	 */
	private static final boolean FORCE_DISCONNECT = true;
	private static final boolean CLEAR_COMMANDS_ON_DISCONNECT = false;

	/**
	 * Body of the timer job; the TimerTask in startPolling delegates here, so each tick goes
	 * through tick().
	 */
	private Runnable mTimerTask = new Runnable()
	{
		@Override public void run()
		{
			tick();
		}
	};

	MessagingClient(Core imCore)
	{
		Logger.i(TAG, "MessagingClient");
		mImCore = imCore;
		requestState(STATE_NONE);
		mClientActive = false;
		mCommandQueue = new LinkedList<Commands.Command>();
		mFileTransfers = new LongSparseArray<FileTransferRequest>();
		mDownloadingTasks = new LongSparseArray<DownloadingFileTask>();
		// Registers a log callback that discards every core message.
		mImCore.setDebug(0, new Core.Log()
		{
			@Override public void message(int type, String msg)
			{
			}
		});
	}

	public void setListener(MessagingEventListener listener)
	{
		mListener = listener;
	}


	/**
	 * Replaces the stored login only when it differs from the current one, returning true; an
	 * equal login returns false and keeps the old object. The new values are used at the next
	 * CONNECTING step.
	 */
	public boolean updateCredentials(String username, int terminalId, String password, long protoVersion, String serverAddress, int serverPort)
	{
		Commands.Login newCommand = new Commands.Login(username, terminalId, password, protoVersion, serverAddress, serverPort);
		Logger.i(TAG, "updateCredentials in " + this +  " from " + mLoginCommand + " to: " + newCommand);
		if (newCommand.isEqualTo(mLoginCommand))
		{
			return false;
		}

		mLoginCommand = newCommand;
		return true;
	}

	public void setDownloadsPath(String path)
	{
		mDownloadsPath = path;
	}

	public String getDownloadsPath()
	{
		return mDownloadsPath;
	}

	private void login()
	{
		if (mLoginCommand == null)
			return;
		execute(mLoginCommand);
	}

	/**
	 * Forced mode bypasses the queue; the other mode appends to it without taking the lock, so its
	 * caller must already hold the monitor.
	 */
	private void disconnect(boolean forceDisconnect)
	{
		if (forceDisconnect)
		{
			execute(new Commands.Disconnect());
		} else
		{
			internalSendCommand(new Commands.Disconnect());
		}
	}

	public void sendMessage(long internalId, Contact contact, String msg)
	{
		long previewSize = Utils.generatePreviewSize(msg);
		sendCommand(new Commands.SendMessage(internalId, contact, msg, previewSize));
	}

	public void markAsRead(long eventId, Contact contact)
	{
		sendCommand(new Commands.MarkAsRead(eventId, contact));
	}

	public void requestStatus(Contact contact)
	{
		sendCommand(new Commands.RequestStatus(contact));
	}

	public void sendLocation(Contact contact, double latitude, double longitude)
	{
		sendCommand(new Commands.SendLocation(contact, latitude, longitude));
	}

	public void sendTyping(Contact contact)
	{
		sendCommand(new Commands.SendTyping(contact));
	}

	public void deleteEvent(long eventId)
	{
		sendCommand(new Commands.DeleteEvent(eventId));
	}

	/**
	 * History deletion is requested only for user contacts; other contact types are ignored.
	 */
	public void deleteContactHistory(Contact contact)
	{
		if (contact.getType() != Contact.Type.User)
			return;
		
		sendCommand(new Commands.DeleteContactHistory(contact));
	}

	public void loadHistory(Contact contact, Date fromDate, Date toDate)
	{
		sendCommand(new Commands.LoadHistoryByContact(contact, fromDate, toDate));
	}

	public void loadHistory(Date fromDate, Date toDate)
	{
		sendCommand(new Commands.LoadHistoryByDialog(fromDate, toDate));
	}

	/**
	 * Skips the request when a LoadHistoryLight for an equal contact is already queued, so
	 * repeated calls for one contact collapse into a single pending command.
	 */
	public void loadHistoryLight(Contact contact)
	{
		synchronized (MessagingClient.this)
		{
			for (Commands.Command command : mCommandQueue)
			{
				if (command.type() == Commands.LoadHistoryLight.TYPE
					&& ((Commands.LoadHistoryLight)command).contact().equals(contact)
					)
				{
					return;
				}
			}
		}
		sendCommand(new Commands.LoadHistoryLight(contact));
	}

	public void sendFile(long tag, Contact contact, String path)
	{
		sendCommand(new Commands.SendFile(contact, path).setTag(tag));
	}

	/**
	 * With no downloads path, no DownloadFile is queued, because handleFileChunk needs the path to
	 * build the download task.
	 */
	public void downloadFile(long tag, long eventId, int chunkSize)
	{
		if (getDownloadsPath() == null)
			return;

		sendCommand(new Commands.DownloadFile(eventId, chunkSize).setTag(tag));
	}

	private void sendCommand(Commands.Command command)
	{
		synchronized (this)
		{
			internalSendCommand(command);
		}
	}

	/**
	 * Unlocked append for callers that already hold this object's monitor, such as event handlers
	 * running inside tick().
	 */
	private void internalSendCommand(Commands.Command command)
	{
		mCommandQueue.add(command);
	}

	private void requestState(int state)
	{
		Logger.i(TAG, "requestState: " + state);
		mState = state;
	}

	/**
	 * When active, stopping and starting again reconnects only if the state allows it; see the
	 * checks in startPolling.
	 */
	void restart()
	{
		if (mClientActive)
		{
			stopPolling();
			startPolling();
		} else
		{
			stopPolling();
		}
	}

	void startPolling()
	{
		synchronized (this)
		{
			mClientActive = true;
			// Only a client with a login, in NONE or OFFLINE, starts connecting. Transitional and
			// online states are left alone, though mClientActive is still set so later events keep
			// the link up.
			if (mLoginCommand != null
					&& mState != STATE_CONNECTING
					&& mState != STATE_CONNECTING_SENT
					&& mState != STATE_DISCONNECTING
					&& mState != STATE_DISCONNECTING_SENT
					&& mState != STATE_ONLINE
					)
			{
				// The timer already exists when reconnecting from OFFLINE, so only the first start
				// creates it.
				if (mPollingTimer == null)
				{
					mPollingTimer = new Timer();
					mPollingTimer.schedule(new TimerTask()
					{
						@Override public void run()
						{
							mTimerTask.run();
						}
					}, DELAY, PERIOD);
				}
				requestState(STATE_CONNECTING);
			}
		}
	}

	void stopPolling()
	{
		synchronized (this)
		{
			mClientActive = false;
			// In transitional or offline states, clearing mClientActive is enough: the next Online
			// or Offline event sees it and shuts the session down.
			if (mState == STATE_DISCONNECTING
					|| mState == STATE_CONNECTING
					|| mState == STATE_CONNECTING_SENT
					|| mState == STATE_DISCONNECTING_SENT
					|| mState == STATE_OFFLINE
					)
			{
				return;
			}
			// In NONE the client never connected, so the timer stops right away. From ONLINE a
			// Disconnect is sent first, and the timer stops when the Offline event arrives.
			if (mState == STATE_NONE)
			{
				cancelPollingTask();
			} else
			{
				requestState(STATE_DISCONNECTING);
			}
		}
	}

	/**
	 * Clearing the login stops later reconnects even if a start call follows, since startPolling
	 * requires a login.
	 */
	public void logout()
	{
		mLoginCommand = null;
		stopPolling();
	}

	private void tick()
	{
		// Locks this object, then the core, in that order, so the queue, the maps and the core
		// calls stay consistent for the whole tick.
		synchronized (MessagingClient.this)
		{
			synchronized (mImCore)
			{
				handleEvent(mImCore.poll());
				// At most one outgoing action per tick: a connect or disconnect step takes the
				// slot, and queued commands wait for the next tick.
				if (!connectDisconnect())
				{
					sendNextCommand();
				}
			}
		}
	}

	private boolean connectDisconnect()
	{
		// CONNECTING executes the login and becomes CONNECTING_SENT; DISCONNECTING executes
		// Disconnect and becomes DISCONNECTING_SENT; every other state returns false.
		if (mState == STATE_CONNECTING)
		{
			login();
			requestState(STATE_CONNECTING_SENT);
		} else if (mState == STATE_DISCONNECTING)
		{
			disconnect(FORCE_DISCONNECT);
			requestState(STATE_DISCONNECTING_SENT);
		} else
		{
			return false;
		}
		return true;
	}

	private void sendNextCommand()
	{
		if (mCommandQueue.isEmpty())
			return;

		Commands.Command command = mCommandQueue.peek();
		// Example: a head sent at t = 0 keeps waiting through t = 20000 and is executed again on
		// the first tick after that, which reports a retry.
		if (command.sent()
				&& (System.currentTimeMillis() - command.getSentTime()) <= COMMAND_TIMEOUT)
		{
			return;
		}


		// Read before execute() so the retry notification can give the listener both the old and
		// the new transaction id.
		long oldTransactionId = command.getTransactionId();
		boolean wasSent = command.sent();
		long transactionId = execute(command);
		// A zero id is logged as an error, and the command stays at the head for a later tick
		// without notifying the listener.
		if (transactionId == 0)
		{
			return;
		}
		// NO_RESULT_CODE means no completion will arrive, so the command is dropped at once. Any
		// other id keeps it queued until a completion, FileSent or FileChunk event removes it.
		if (transactionId == Commands.NO_RESULT_CODE)
		{
			mCommandQueue.poll();
		}

		// Per command type, a first send reports a try and a resend reports a retry; these checks
		// use the local reference, so they still run after the command has been polled.
		if (command.type() == Commands.SendMessage.TYPE)
		{
			Commands.SendMessage sendMessage = (Commands.SendMessage) command;
			if (!wasSent)
			{
				handleMessageTryingToSend(sendMessage.internalId, transactionId);
			} else {
				handleMessageRetryingToSend(sendMessage.internalId, oldTransactionId, transactionId);
			}
		}

		if (command.type() == Commands.SendFile.TYPE)
		{
			Commands.SendFile sendFile = (Commands.SendFile) command;
			if (!wasSent)
			{
				handleFileTryingToSend(sendFile.getTag(), sendFile.getJobId(), sendFile.getPreview());
			} else {
				handleFileRetryingToSend(sendFile.getTag(), sendFile.getJobId());
			}
		}

		if (command.type() == Commands.DownloadFile.TYPE)
		{
			Commands.DownloadFile downloadFile = (Commands.DownloadFile) command;
			if (!wasSent)
			{
				handleFileTryingToDownload(downloadFile.getTag(), downloadFile.getJobId());
			} else {
				handleFileRetryingToDownload(downloadFile.getTag(), downloadFile.getJobId());
			}
		}
	}

	/**
	 * Runs a command against the core directly, without queueing; a zero result means failure.
	 */
	private long execute(Commands.Command command)
	{
		long transactionId = command.execute(mImCore);
		Logger.i(TAG, "\n" + command.toString() + ", transaction: " + ((transactionId!=0)?transactionId:"error!"));
		return transactionId;
	}

	/**
	 * Walks the core's linked event chain, dispatching each event by type and deallocating it
	 * after moving to the next one; a Null event ends the walk.
	 */
	private void handleEvent(EventsHandle event)
	{
		EventsHandle nextEvent = event;
		while (nextEvent != null)
		{
			EventType type = nextEvent.getEventType();
			Logger.i(TAG, "<-- EVENT: " + type + " id: " + nextEvent.getEventId());
			if (nextEvent.getEventType() == EventType.Null)
			{
				break;
			}
			if (type == EventType.Online)
			{
				handleOnline();
			} else if (type == EventType.Offline)
			{
				handleOffline();
			} else if (type == EventType.Message)
			{
				handleMessage(nextEvent);
			} else if (type == EventType.MessageSent)
			{
				handleMessageSent(nextEvent);
			} else if (type == EventType.MessageMarkedAsRead)
			{
				handleMessageMarkedAsRead(nextEvent);
			} else if (type == EventType.Location)
			{
				handleLocation(nextEvent);
			} else if (type == EventType.LocationSent)
			{
				handleLocationSent(nextEvent);
			} else if (type == EventType.ContactStatus)
			{
				handleContactStatus(nextEvent);
			} else if (type == EventType.EventDeleted)
			{
				handleEventDeleted(nextEvent);
			} else if (type == EventType.Typing)
			{
				handleTyping(nextEvent);
			} else if (type == EventType.TransactionCompleted)
			{
				handleTransactionCompleted(nextEvent);
			} else if (type == EventType.HistoryDownloaded)
			{
				handleHistoryDownloaded();
			} else if (type == EventType.NextChunk)
			{
				handleNextChunk(nextEvent);
			} else if (type == EventType.FileTransferFinished)
			{
				handleFileTransferFinished(nextEvent);
			} else if (type == EventType.NewFile)
			{
				handleNewFile(nextEvent);
			} else if (type == EventType.FileSent)
			{
				handleFileSent(nextEvent);
			} else if (type == EventType.FileChunk)
			{
				handleFileChunk(nextEvent);
			}

			nextEvent = nextEvent.getNextEvent();
			// The variable event tracks the node just handled, so each node is freed only after
			// its successor has been read.
			event.deallocate();
			event = nextEvent;
		}
	}

	private void handleOnline()
	{
		requestState(STATE_ONLINE);
		// The head command may have gone out on the lost connection, so restart() is called on it
		// before any further sends.
		if (!mCommandQueue.isEmpty())
		{
			Commands.Command command = mCommandQueue.peek();
			command.restart();
		}
		restartFileTasks();

		// If stopPolling ran during connecting, the new session is closed at once instead of being
		// reported.
		if (!mClientActive)
		{
			requestState(STATE_DISCONNECTING);
		} else if (mListener != null)
		{
			mListener.onOnline();
		}
	}

	/**
	 * Turns every active upload and download into its restart command at the back of the queue,
	 * then empties both maps. Entries are added again when FileSent or FileChunk events confirm
	 * the restarted commands.
	 */
	private void restartFileTasks()
	{
		int index = 0;
		int size = mFileTransfers.size();
		while (index < size)
		{
			FileTransferRequest request = mFileTransfers.valueAt(index++);
			Commands.Command command = request.restart();
			sendCommand(command);
		}
		mFileTransfers.clear();

		index = 0;
		size = mDownloadingTasks.size();
		while (index < size)
		{
			DownloadingFileTask task = mDownloadingTasks.valueAt(index++);
			Commands.Command command = task.restart();
			sendCommand(command);
		}
		mDownloadingTasks.clear();
	}

	/**
	 * When the client is still wanted, OFFLINE is at once replaced by CONNECTING, so the next tick
	 * logs in again; otherwise the timer stops here.
	 */
	private void handleOffline()
	{
		requestState(STATE_OFFLINE);
		if (!mClientActive)
		{
			cancelPollingTask();
		} else
		{
			requestState(STATE_CONNECTING);
			if (mListener != null)
			{
				mListener.onOffline();
			}
		}
	}

	private void cancelPollingTask()
	{
		if (mPollingTimer != null)
		{
			mPollingTimer.cancel();
			mPollingTimer = null;
		}
	}

	private void handleTransactionCompleted(EventsHandle event)
	{
		Logger.i(TAG, "<-- TRANSACTION_COMPLETED: " + (event.isSuccess() ? event.getTransactionId() : "error!"));

		// A failed transaction tears the connection down. If the client is still active, the
		// resulting Offline event reconnects it, and the head, which was not removed, is sent
		// again.
		if (!event.isSuccess())
		{
			requestState(STATE_DISCONNECTING);
			return;
		}

		if (!mCommandQueue.isEmpty())
		{
			Commands.Command command = mCommandQueue.peek();
			// Only a completion matching the head's transaction id removes it; completions for any
			// other id are ignored.
			if (command.getTransactionId() == event.getTransactionId())
			{
				mCommandQueue.poll();
			}
		}
	}

	private void handleMessage(EventsHandle event)
	{
		String msg = event.getMessageText();
		if (msg == null)
			return;
		
		if (mListener != null)
			mListener.onIncomingMessage(event.getEventId(), event.getRemoteId(), event.getEventStatus(), event.getMessageText(), event.getEventTime(), event.isNew());
	}

	private void handleMessageSent(EventsHandle event)
	{
		// A failure or an event id of zero is handled like a failed transaction; otherwise the
		// event also serves as the head's completion before the listener is told.
		if (!event.isSuccess() || event.getEventId()==0)
		{
			requestState(STATE_DISCONNECTING);
			return;
		}
		handleTransactionCompleted(event);
		if (mListener != null)
		{
			mListener.onMessageSent(event.getEventId(), event.getTransactionId(), event.getRemoteId(), event.getEventStatus(), event.getMessageText(), event.getEventTime(), event.isNew());
		}
	}

	private void handleMessageMarkedAsRead(EventsHandle event)
	{
		if (mListener != null)
		{
			mListener.onMessageMarkedAsRead(event.getEventIdMarkedAsRead());
		}
	}

	private void handleContactStatus(EventsHandle nextEvent)
	{
		if (mListener != null)
		{
			mListener.onContactStatus(nextEvent.getRemoteId(), nextEvent.getStatus(), nextEvent.getLastSeen());
		}
	}

	private void handleEventDeleted(EventsHandle nextEvent)
	{
		if (mListener != null)
		{
			mListener.onEventDeleted(nextEvent.getDeletedEventId());
		}
	}


	private void handleTyping(EventsHandle nextEvent)
	{
		if (mListener != null)
		{
			mListener.onTyping(nextEvent.getRemoteId());
		}
	}

	private void handleMessageTryingToSend(long internalId, long transactionId)
	{
		if (mListener != null)
		{
			mListener.onMessageTryingToSend(internalId, transactionId);
		}
	}

	private void handleMessageRetryingToSend(long internalId, long oldTransactionId, long newTransactionId)
	{
		if (mListener != null)
		{
			mListener.onMessageRetryingToSend(internalId, oldTransactionId, newTransactionId);
		}
	}

	private void handleHistoryDownloaded()
	{
		if (mListener != null)
		{
			mListener.onHistoryDownloaded();
		}
	}

	private void handleNextChunk(EventsHandle nextEvent)
	{
		// Unknown job ids are ignored, and a null from nextChunk() means nothing is queued and no
		// progress is reported.
		FileTransferRequest request = mFileTransfers.get(nextEvent.getJobId());
		if (request == null)
			return;

		Commands.NextChunk command = request.nextChunk();
		if (command == null)
			return;

		// Runs inside tick() under the monitor, so the unlocked append is used.
		internalSendCommand(command);
		if (mListener != null)
		{
			mListener.nextChunk(request.getTag(), request.getSentBytes(), request.getAllBytes());
		}
	}

	private void handleFileTransferFinished(EventsHandle nextEvent)
	{
		long jobId = nextEvent.getJobId();
		Logger.i(TAG, "handleFileTransferFinished: jobId: " + nextEvent.getJobId() + ", isSuccess: " + nextEvent.isSuccess());

		// A job id is looked up in both maps. On failure the restart command is re-queued, and in
		// every case the entry is completed and removed.
		FileTransferRequest request = mFileTransfers.get(jobId);
		if (request != null)
		{
			if (nextEvent.isSuccess())
			{
				if (mListener != null)
				{
					mListener.fileSendingFinished(request.getTag());
				}
			} else
			{
				Commands.Command command = request.restart();
				sendCommand(command);
			}
			request.complete();
			mFileTransfers.remove(jobId);
		}

		DownloadingFileTask task = mDownloadingTasks.get(jobId);
		if (task != null)
		{
			if (nextEvent.isSuccess())
			{
				if (mListener != null)
				{
					mListener.fileDownloadingFinished(task.getTag(), task.getPath());
				}
			} else
			{
				Commands.Command command = task.restart();
				sendCommand(command);
			}
			task.complete();
			mDownloadingTasks.remove(jobId);
		}
	}

	private void handleLocation(EventsHandle nextEvent)
	{

	}

	private void handleLocationSent(EventsHandle nextEvent)
	{

	}

	private void handleNewFile(EventsHandle nextEvent)
	{
		Logger.i(TAG, "handleNewFile: " + nextEvent.getEventId() + ", size: " + nextEvent.getFileSize() + ", preview: " + nextEvent.getFilePreview().length + ", eventId: " + nextEvent.getEventId());
		
		if (mListener != null)
		{
			mListener.handleNewFile(nextEvent.getEventId(), nextEvent.getEventTime(), nextEvent.getRemoteId(), nextEvent.getFileSize(), nextEvent.getFilePreview(), nextEvent.isNew());
		}
	}

	private void handleFileChunk(EventsHandle nextEvent)
	{
		long jobId = nextEvent.getJobId();
		Logger.i(TAG, "handleFileChunk: " + jobId);
		// The first chunk of a download confirms the head DownloadFile: its task is built with the
		// downloads path and registered, and the command is popped.
		Commands.Command command = mCommandQueue.peek();
		if (command!=null && command.type() == Commands.DownloadFile.TYPE)
		{
			Commands.DownloadFile downloadCommand = (Commands.DownloadFile) command;
			if (downloadCommand.getJobId() == jobId)
			{
				DownloadingFileTask task = downloadCommand.makeRequest(getDownloadsPath());
				mDownloadingTasks.put(jobId, task);
				mCommandQueue.poll();
			}
		}

		// Chunks whose job id has no task are dropped.
		DownloadingFileTask task = mDownloadingTasks.get(jobId);
		if (task == null)
			return;

		task.nextChunk(nextEvent.getFileChunk());
		if (mListener != null)
		{
			mListener.fileChunk(task.getTag(), task.getDownloadBytes());
		}
	}

	private void handleFileSent(EventsHandle nextEvent)
	{
		Logger.i(TAG, "<-- FILE_SENT: " + nextEvent.getEventId() + ", isNew: " + nextEvent.isNew() + ", " + ((nextEvent.getFilePreview()!=null)?nextEvent.getFilePreview().length:0));
		// A new FileSent confirms the head SendFile with the same job id; any other FileSent
		// describes an earlier file and is reported as history.
		if (nextEvent.isNew())
		{
			Commands.Command command = mCommandQueue.peek();
			if (command!=null && command.type() == Commands.SendFile.TYPE)
			{
				Commands.SendFile sendFileCommand = (Commands.SendFile) command;
				if (sendFileCommand.getJobId() == nextEvent.getJobId())
				{
					FileTransferRequest request = sendFileCommand.makeRequest();
					mFileTransfers.append(request.jobId(), request);
					mCommandQueue.poll();
					if (mListener != null)
					{
						mListener.updateOutgoingFile(request.getTag(), nextEvent.getEventId());
					}
				}
			}
		} else
		{
			if (mListener != null)
			{
				mListener.historyFileSent(nextEvent.getEventId(), nextEvent.getEventTime(), nextEvent.getRemoteId(), nextEvent.getFileSize(), nextEvent.getFilePreview());
			}
		}
	}

	private void handleFileTryingToSend(long tag, long jobId, byte[] preview)
	{
		if (mListener != null)
		{
			mListener.onFileTryingToSend(tag, jobId, preview);
		}
	}

	private void handleFileRetryingToSend(long tag, long jobId)
	{
		if (mListener != null)
		{
			mListener.onFileRetryingToSend(tag, jobId);
		}
	}

	private void handleFileTryingToDownload(long tag, long jobId)
	{
		if (mListener != null)
		{
			mListener.onFileTryingToDownload(tag, jobId);
		}
	}

	private void handleFileRetryingToDownload(long tag, long jobId)
	{
		if (mListener != null)
		{
			mListener.onFileRetryingToDownload(tag, jobId);
		}
	}

	/**
	 * True while any upload or download is registered, which lasts from its confirmation until its
	 * finish event or a reconnect.
	 */
	public boolean hasFileTransferTasks()
	{
		Logger.i(TAG, "hasFileTransferTasks(): " + mDownloadingTasks.size() + ", " + mFileTransfers.size());
		return mDownloadingTasks.size() != 0 || mFileTransfers.size() != 0;
	}

}
