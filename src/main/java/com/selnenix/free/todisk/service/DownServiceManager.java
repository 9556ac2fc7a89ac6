/*
 * Process-wide holder of a binding to DownLoadService. The first getInstance call binds with
 * BIND_AUTO_CREATE and sets CONNECTING. Callbacks passed to whenConnected before the binder
 * arrives are queued, then run once onServiceConnected stores the service. After that,
 * whenConnected runs callbacks at once and getService returns the instance. run and
 * onServiceDisconnected clear the singleton, so the next getInstance creates a new manager and
 * binds again.
 */
package com.selnenix.free.todisk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selnenix.free.todisk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class DownServiceManager {
	protected DownLoadService service;
	public enum ConnectionState{
        CONNECTED,CONNECTING,DISCONNECTED,DISCONNECTING;
    }	
    private List<ConnectionCallback> pendingCallbacks;
    protected ConnectionState state;
    private static DownServiceManager instance;
    protected Context context;
	private ServiceConnection connection;
    /**
     * Keeps the context of the first call; later calls get the same manager whatever context they
     * pass, until the singleton is cleared.
     */
    public static DownServiceManager getInstance(Context context){
        if(instance == null){
            instance = new DownServiceManager(context);
        }
        return instance;
    }
    
    private DownServiceManager(Context context){
        this.context = context;
        this.connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service_) { 
                setState(ConnectionState.CONNECTED);
            	DownLoadService.LocalBinder binder = (DownLoadService.LocalBinder) service_;
                // Save our service object
                service = binder.getService();
                // Run any callbacks we need to.
                for(int i = pendingCallbacks.size()-1; i >= 0; i--){
                	ConnectionCallback callback = pendingCallbacks.remove(i);
                	if(callback != null){
                		callback.run();
                    }	
                }
            }
            public void onServiceDisconnected(ComponentName className) {
            	instance = null;
            	setState(ConnectionState.DISCONNECTED);
            	service = null;
            }
        };
    
        pendingCallbacks = new ArrayList<DownServiceManager.ConnectionCallback>();
        Logger.logTagged("DEBUG00", "[DownServiceManager] DownServiceManager 생성");
        
        // State stays CONNECTING until onServiceConnected, so whenConnected queues callbacks in
        // the meantime.
        setState(ConnectionState.CONNECTING);
        this.context.bindService(new Intent(this.context, DownLoadService.class), this.connection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unlike onServiceDisconnected, this leaves service as it is, so getService still returns the
     * last instance.
     */
    public void run(){
    	instance = null;
        setState(ConnectionState.DISCONNECTING);
        this.context.unbindService(this.connection);
	}
    
	protected void setState(ConnectionState s){
        this.state = s;
    }
	 /**
     * Runs the given callback now if we're connected to the service,
     * otherwise queues it until the connection is established.
     * @param callback the callback to run.
     */
	public void whenConnected(ConnectionCallback callback) {
	        // A null callback can be queued once; it is skipped when the queue runs.
	        if(this.getState() == ConnectionState.CONNECTED){
	                if(callback != null)
	                        callback.run();
	        }else{ //Not connected
	                if(!this.pendingCallbacks.contains(callback)) //Can't pend what is already in queue.
	                        this.pendingCallbacks.add(callback);
	        }
	}
	
	public interface ConnectionCallback{
	        public void run();
	}

	public ConnectionState getState() {
		return state;
	}

	public DownLoadService getService() {
		return service;
	}
}
