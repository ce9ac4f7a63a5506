/*
 * Binds to a remote service, opens a session at this library's API level, and forwards request
 * messages to it, relaying replies and errors back on the main thread. serviceRequest hands each
 * request to a single-thread executor. Its Dispatcher waits on mIsBoundLock until
 * onServiceConnected sets mIsBound, so requests queued before binding go out in submission order
 * once the session exists. Service errors, exceptions, disconnects and bind timeouts notify both
 * the registered ClientRequestCallback and the ErrorCallback, then close the client. mClosed makes
 * teardown happen once and makes later requests and replies be dropped.
 */
package com.obsatro.navapp.internals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.obsatro.navapp.Build;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.IApiService;
import com.obsatro.navui.api.IApiServiceCallback;
import com.obsatro.navui.api.IApiSession;
import com.obsatro.navui.api.NavAppErrorCode;
import com.obsatro.navui.api.NavAppInternalException;
import com.obsatro.navui.api.NavAppInternalRequest;
import com.obsatro.navui.api.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServiceClient implements RequestClient {
	
	/**
	 * Longest time, in milliseconds, that a Dispatcher waits for the session (10000 ms is 10 s)
	 * before reporting a timeout and closing the client.
	 */
	private final static int MAX_WAIT_FOR_BIND_MSECS = 10000;
	
	protected final Context mContext;
	private final ErrorCallback mErrorCallback;
	/**
	 * With a single thread, Dispatcher tasks run one at a time in submission order. shutdownNow
	 * interrupts a waiting task and drops the queued ones.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final ReentrantLock mIsBoundLock = new ReentrantLock();
	private final Condition mIsBoundCondition = mIsBoundLock.newCondition();
	/**
	 * Guarded by mIsBoundLock. It is set true only after the session exists and the callback has
	 * been added.
	 */
	private boolean mIsBound = false;
	
	/**
	 * Set once by close or closeWithoutClosingSession. It is checked before queuing a request,
	 * before sending it and before delivering a reply.
	 */
	protected final AtomicBoolean mClosed = new AtomicBoolean(false);
	protected final String TAG;
	
	/**
	 * Null until connected, and null again after a disconnect. Read by the Dispatcher thread and
	 * by close.
	 */
	private IApiSession mApiSession = null;
	/**
	 * At most one may be registered. Cleared on teardown.
	 */
	private ClientRequestCallback mClientRequestCallback = null;
	
	/*
	 * the ServiceConnection used to manage the binding between this client and 
	 * the remote Service 
	 */
	private ServiceConnection mServiceConnection;
	
	/*
	 * callback used by the Service to reply to requests and notify 
	 * of other events
	 */
	private IApiServiceCallback mIApiServiceCallback;
	
	/*
	 * Handler used to post messages to the UI thread. 
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	
	
	/**
	 * Only builds the connection and callback objects; nothing is bound until init runs.
	 */
	public ServiceClient(Context context, ErrorCallback errorCallback, String instanceName) {
		mContext = context;
		mErrorCallback = errorCallback;
		TAG = instanceName;
		
		mServiceConnection = new ServiceConnection() {
			
			// Used when getSession2 returns null for this API level; the error is reported and the
			// client closes.
			private void versionMismatchError() {
				if (Log.E) Log.e(TAG, "Client application compiled against newer version of the API - forwards compatibility not guaranteed.");
				notifyErrorCallbackListeners(new NavAppErrorImpl("Client library newer than NavApp."));
				ServiceClient.this.close();
			}
			
			@com.obsatro.navui.api.util.SuppressWarnings("NO_NOTIFY_NOT_NOTIFYALL")
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (Log.D) Log.d(TAG, "onServiceConnected()");
				
				IApiService apiService = IApiService.Stub.asInterface(binder);
				try {
					// mIsBound stays false on every failure path here. A waiting Dispatcher is
					// then interrupted by close's shutdownNow rather than timing out.
					mApiSession = apiService.getSession2(Build.Version.API_LEVEL);
					if (mApiSession == null) {
						versionMismatchError();
						return;
					}
					// The callback is added before bound is signalled, so replies to the first
					// dispatched request have somewhere to go.
					mApiSession.addCallback(mIApiServiceCallback);
				} catch (RemoteException re) {
					if (Log.E) {
						Log.e(TAG, "Failed to create session with Service", re);
					}	
					notifyErrorCallbackListeners(new NavAppErrorImpl("Failed to create session with NavApp", re));
					ServiceClient.this.close();
					return;
				}

				// signalAll wakes any waiting Dispatcher. With the single-thread executor, at most
				// one is waiting at a time.
				mIsBoundLock.lock();
				try {
					mIsBound = true;
					mIsBoundCondition.signalAll();
				}
				finally {
					mIsBoundLock.unlock();
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (Log.W) Log.w(TAG, "onServiceDisconnected()");
				
				// The remote side is gone, so the session is dropped without being closed and only
				// unbinding follows.
				mApiSession = null;
				mIsBoundLock.lock();
				try {
					mIsBound = false;
				}
				finally {
					mIsBoundLock.unlock();
				}
				notifyErrorCallbackListeners(new NavAppErrorImpl("Disconnected from NavApp"));
				ServiceClient.this.closeWithoutClosingSession();
			}
		};
		
		mIApiServiceCallback = new IApiServiceCallback.Stub() {
			
			@Override
			public void reply(final ApiMessage message) throws RemoteException {
				// Runs on a binder thread, so delivery is posted to the main thread.
				if (Log.ENTRY) {
					JSONObject obj = message.getObject();
					Log.entry(TAG, "reply   << [" + ReflectionUtils.getRequestId(obj) + "][" + 
							ReflectionUtils.getInterfaceName(obj) + "#" + ReflectionUtils.getMethodName(obj) + "]");
				}
				if (Log.JSON && Log.V) {
					Log.v(TAG, "reply << dumping JSON reply object");
					try {
						Log.v(TAG, message.getObject().toString(2));
					} catch (JSONException e) {
						Log.v(TAG, "Failed formatting JSON reply object");
						e.printStackTrace();
					}
					
				}
				
				/* may need to transition to UI thread */
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked when the Runnable runs, not when the reply arrived, so a reply
						// posted before close but run after it is discarded.
						if (!mClosed.get()) {
							if (mClientRequestCallback != null) {
								mClientRequestCallback.onReply(message);
							}
							else {
								if (Log.E) Log.e(TAG, "received reply without a ClientRequestCallback registered");	
							}
						}
						else {
							if (Log.D) Log.d(TAG, "received reply after being closed");
						}
					}				
				});
			}

			@Override
			public void onError(int requestId, int errorCode)
					throws RemoteException {
				// A service-side error ends the client the same way a disconnect does, without
				// closing the session.
				if (Log.E) {
					Log.e(TAG, "Error detected Service side requestId[" + requestId + 
							"] errorCode["	+ NavAppErrorCode.getErrorCode(errorCode) + "]");
				}
				
				notifyErrorCallbackListeners(new NavAppErrorImpl("Service side error[" +
						NavAppErrorCode.getErrorCode(errorCode) + "]"));
				ServiceClient.this.closeWithoutClosingSession();
			}
			
			@Override
			public void onException(int requestId, ApiException apiException)
					throws RemoteException {
				// The unwrapped exception is passed on and then wrapped again in NavAppErrorImpl
				// for the ErrorCallback.
				Exception e = apiException.getException();
				if (Log.E) {
					Log.e(TAG, "Exception detected Service side requestId[" + requestId + 
							"] [" + e.getMessage() + "]");
				}
				notifyErrorCallbackListeners(e);
				ServiceClient.this.closeWithoutClosingSession();
			}

			@Override
			public void internalReply(int reqId, ApiMessage message) throws RemoteException {
				// An id with no matching internal request is logged and ignored.
				NavAppInternalRequest iReq = NavAppInternalRequest.getInternalRequest(reqId);
				if (Log.V) Log.v(TAG, "internalReply[" + iReq + "]");
				if (iReq == null) {
					if (Log.E) Log.e(TAG, "Unknown reply for request[" + reqId + "]");
					return;
				}
			}
		};	
	}
	
	/**
	 * binds to the NavApp service 
	 */
	@Override
	public void init() {
		if (Log.I) Log.i(TAG, "API_LEVEL[" + Build.Version.API_LEVEL + "]");
		// bindService throws NavAppErrorImpl if the platform refuses the binding. Success only
		// means the connection is pending until onServiceConnected.
		bindService(getServiceIntent());
	}
	
	/**
	 * get the Intent used to bind with the NavApp.
	 * @return the Intent used to bind with the NavApp.
	 */
	protected abstract Intent getServiceIntent();
	
	@Override
	public void close() {
		if(Log.ENTRY) Log.entry(TAG, "close()");
		// getAndSet lets only the first of close or closeWithoutClosingSession do the teardown.
		// The order is: stop dispatching, drop the reply callback, close the session, then unbind.
		if (!mClosed.getAndSet(true)) {
			mExecutor.shutdownNow();
			mClientRequestCallback = null;
			try {
				// A RemoteException from closing the session is logged, and unbinding still
				// happens.
				if (mApiSession != null) mApiSession.close();
			} catch (RemoteException re) {
				if (Log.W) Log.w(TAG, "Failed to remove callback on session with Service", re);
			}
			unbindService();
		}
		else {
			if (Log.D) Log.d(TAG, "close() - already closed");
		}
		if(Log.EXIT) Log.exit(TAG, "close()");
	}
	
	/**
	 * Same teardown as close but without closing the session; used after service-side failures or
	 * a disconnect.
	 */
	private void closeWithoutClosingSession() {
		if(Log.ENTRY) Log.entry(TAG, "closeWithoutClosingSession()");
		if (!mClosed.getAndSet(true)) {
			mExecutor.shutdownNow();
			mClientRequestCallback = null;
			unbindService();
		}
		else {
			if (Log.D) Log.d(TAG, "closeWithoutClosingSession() - already closed");
		}
		if(Log.EXIT) Log.exit(TAG, "closeWithoutClosingSession()");
	}
	
	private void unbindService() {
		try {
			// unbindService throws IllegalArgumentException when this connection is not
			// registered. Ignoring it lets teardown run whatever the binding state.
			mContext.unbindService(mServiceConnection);
		} catch (IllegalArgumentException iae) {
			// service was never bound
		}
	}
	
	/*
	 * bind to the remote NavApp Service 
	 */
	private void bindService(Intent serviceIntent) {
		if (Log.ENTRY) Log.entry(TAG, "bindService() [" + serviceIntent.toString() + "]");
		// BIND_AUTO_CREATE starts the service if needed. A false return means no binding was made.
		if (!mContext.bindService(serviceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE)) {
			throw new NavAppErrorImpl("ServiceClient cannot bind to remote NavApp Service");
		}
	}
	
	private void notifyErrorCallbackListeners(final Exception e) {
		// Copied now because teardown clears the field before the posted Runnable runs. This lets
		// the registered callback still hear about the error that caused the close.
		final ClientRequestCallback clientRequestCallbackCopy = mClientRequestCallback;
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (clientRequestCallbackCopy != null) {
					clientRequestCallbackCopy.onError();
				}
				mErrorCallback.onError(new NavAppErrorImpl(e));
			}
		});
	}

	@Override
	public void registerClientRequestCallback(ClientRequestCallback callback) {
		// A second registration throws.
		if (mClientRequestCallback == null) {
			if (Log.V) Log.v(TAG, "registerClientRequestCallback");
			mClientRequestCallback = callback;
		}
		else {
			throw new NavAppInternalException("Only one callback allowed - check that there's only one ClientInvocationHandler.");
		}
	}
	
	@com.obsatro.navui.api.util.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
	@Override
	public void serviceRequest(ApiMessage request) {
		// Requests on a closed client are logged and dropped without notifying any callback.
		if (!mClosed.get()) {
			if (Log.ENTRY) {
				JSONObject obj = request.getObject();
				Log.entry(TAG, "request >> [" + ReflectionUtils.getRequestId(obj) + "][" + 
						ReflectionUtils.getInterfaceName(obj) + "#" + ReflectionUtils.getMethodName(obj) + "]");
			}
			if (Log.JSON && Log.V) {
				Log.v(TAG, "request >> dumping JSON request object");
				try {
					Log.v(TAG, request.getObject().toString(2));
				} catch (JSONException e) {
					Log.v(TAG, "Failed formatting JSON request object");
					e.printStackTrace();
				}
			}
			
			/* task of the Dispatcher is to ensure that packets are transmitted in
			 * approximate order of the requests, and that requests are not sent until
			 * the client is bound to the remote service */
			mExecutor.submit(new Dispatcher(request));
		}
		else {
			if (Log.E) {
				JSONObject obj = request.getObject();
				Log.e(TAG, "Attempted request on dead ServiceClient >> [" + 
						ReflectionUtils.getRequestId(obj) + "][" + 
						ReflectionUtils.getInterfaceName(obj) + "#" + 
						ReflectionUtils.getMethodName(obj) + "]");
			}
		}
	}
	
	
	/*
	 * this task will wait until the client is guaranteed to have an active 
	 * connection with the remote service before proceeding to make the API call
	 */
	private class Dispatcher implements Callable<Integer> {

		private final ApiMessage mRequest;
		private final int mReqId;
		
		Dispatcher(ApiMessage request) {
			super();
			mRequest = request;
			// The request id is read once, for log messages.
			mReqId = ReflectionUtils.getRequestId(mRequest.getObject());
		}
		
		@com.obsatro.navui.api.util.SuppressWarnings("WA_NOT_IN_LOOP")
		@Override
		public Integer call() throws Exception {
			mIsBoundLock.lock();
			try {
				// If the client is already bound, the task passes straight through to the send.
				if (!mIsBound) {
					try {
						if (Log.D) Log.d(TAG, "Dispatcher: not bound yet, waiting...");
						// await returns false when the wait time runs out without a signal.
						if (!mIsBoundCondition.await(MAX_WAIT_FOR_BIND_MSECS, TimeUnit.MILLISECONDS)) {
							if (Log.E) Log.e(TAG, "Dispatcher: Timed out when binding to NavApp requestId[" + mReqId + "]");
							// Unlocked early so the error and close run without the lock; the
							// finally block then finds it no longer held.
							mIsBoundLock.unlock();
							notifyErrorCallbackListeners(new NavAppErrorImpl("Timed out when connecting to NavApp"));
							ServiceClient.this.close();
							return null;
						}
						/* proceed */
					} catch (InterruptedException e) {
						if (Log.E) Log.e(TAG, "Dispatcher: Interrupted when binding to NavApp requestId[" + mReqId + "]", e);
						// The lock is released before reporting. Restoring the interrupt flag
						// afterwards keeps the interruption visible to the executor thread.
						mIsBoundLock.unlock();
						notifyErrorCallbackListeners(new NavAppErrorImpl("Interrupted when connecting to NavApp", e));
						ServiceClient.this.close();
						Thread.currentThread().interrupt();
						
						return null;
					}
				}
			}
			finally {
				// Releases the lock only if an early-exit path has not already done so; unlocking
				// a ReentrantLock that is not held throws IllegalMonitorStateException.
				if (mIsBoundLock.isHeldByCurrentThread()) mIsBoundLock.unlock();
			}
			
			if (Log.V) Log.v(TAG, "Dispatcher: making call for requestId[" + mReqId + "]");
			
			// The client may have closed while waiting.
			if (!mClosed.get()) {
				// An exception thrown by the request ends this task and is kept in the Future that
				// submit returned.
				mApiSession.request(mRequest);
			}
			else {
				if (Log.E) Log.e(TAG, "Dispatcher: client dead...");
			}
			return null;
		}		
	}
}
