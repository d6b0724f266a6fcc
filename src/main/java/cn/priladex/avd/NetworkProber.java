/*
 * Tracks the active network type through a connectivity broadcast receiver and passes changes on
 * to registered listeners. A single lazily created instance holds the context, receiver, listener
 * list and last known status. init stores the context and, when enabled, creates the list,
 * registers the receiver and reads the current status; unInit unregisters and empties the list. On
 * each broadcast, getNetworkStatus sorts the network into Wi-Fi, mobile or disconnected and notes
 * Wi-Fi name changes. Listeners are called when the status differs or the Wi-Fi name changed.
 * enable switches between init and unInit.
 */
package cn.priladex.avd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

@Keep
class NetworkProber {
    private static final String TAG = "NetworkProber";

    /**
     * Created on the first call and returned on every later call.
     */
    public static NetworkProber instance() {
        if (null == NetworkProber._networkProber) {
            NetworkProber._networkProber = new NetworkProber();
        }

        return NetworkProber._networkProber;
    }

    private static NetworkProber _networkProber = null;

    public enum Status {Network_Wifi_Actived, Network_Mobile_Actived, Network_Diconnected};

    public interface Listener {
        public void onNetworkChanged(Status type);
    }

	private boolean isEnable = true;
	public boolean isEnable() { return this.isEnable;}
	/**
	 * A repeated value does nothing. Turning on calls init with the stored context, which returns
	 * false if no context was ever stored. Turning off runs unInit, which also empties the
	 * listener list.
	 */
	public void enable(boolean enable) { if(this.isEnable == enable) return; this.isEnable = enable;
	if(this.isEnable) init(this._context);
	else unInit();
	}
	
    Context _context;

    @Nullable
    Intent _intent;
    @Nullable
    ConnectivityChangeReceiver _receiver;

    /**
     * Created only by an enabled init; until then registerReceiver and unregisterReceiver return
     * false. unInit empties it but keeps the object, so listeners can still be added afterwards.
     */
    List<Listener> _listeners;
    /**
     * Last status sent to listeners, compared against each new reading.
     */
    Status _netStatus;

    public boolean init(Context context) {
        // Rejects a null context and a second init while the receiver is registered. The context
        // is stored even when disabled, so enable(true) can register it later.
        if (null != _receiver || null == context) {
            Tlog.w(TAG, "init, invalid arg or context has init. this.context=" + _context + ",context=" + context);
            return false;
        }
        Tlog.i(TAG, "init, context=" + context + ",_listeners=" + (null == _listeners ? 0 : _listeners.size()));
        
        this._context = context;
        
        if(!this.isEnable)
        	return true;

        if (null == this._listeners)
            this._listeners = new LinkedList<Listener>();
        this._receiver = new ConnectivityChangeReceiver();
        // registerReceiver returns the current sticky broadcast, or null, which is kept in
        // _intent.
        this._intent = this._context.registerReceiver(this._receiver, FILTER);

        // The starting status is read so the first broadcast only notifies if something differs;
        // this call also records the first Wi-Fi name.
        this._netStatus = getNetworkStatus(_context);
        return true;
    }

    public boolean unInit() {
        Tlog.i(TAG, "unInit, _context=" + _context + ",_receiver=" + _receiver);

        // Unregisters only while a receiver exists, so a second unInit skips the call.
        if (null != _context && null != _receiver) {
            _context.unregisterReceiver(_receiver);
        }

        if (null != this._listeners) {
            synchronized (_listeners) {
                _listeners.clear();
            }
        }

        this._intent = null;
        _receiver = null;

        return true;
    }

    public boolean registerReceiver(Listener receiver) {
        Tlog.v(TAG, "registerReceiver, receiver=" + receiver);
        if (null == this._listeners)
            return false;

        synchronized (_listeners) {
            // Duplicates are kept: a listener added twice is called twice, and one
            // unregisterReceiver removes only one copy.
            _listeners.add(receiver);
        }

        return true;
    }

    public boolean unregisterReceiver(Listener receiver) {
        Tlog.v(TAG, "unregisterReceiver, receiver=" + receiver);
        if (null == this._listeners)
            return false;


        synchronized (_listeners) {
            _listeners.remove(receiver);
        }

        return true;
    }

    private Status getNetworkStatus(Context context) {
        if (null == context)
            return Status.Network_Diconnected;

        // Reset on every reading; it becomes true only on a Wi-Fi reading that follows an earlier
        // Wi-Fi name.
        this._wifiNameChanged = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (null == cm) {
            Tlog.e(TAG, "getNetworkStatus, getSystemService failed.");
            return Status.Network_Diconnected;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (null == info) {
            return Status.Network_Diconnected;
        }

        if (!info.isConnected())
            return Status.Network_Diconnected;

        if (ConnectivityManager.TYPE_WIFI == info.getType()) {
            if(null != this._wificurName) {
                // Compared ignoring case. A stored "X" followed by extra info "Y" sets the flag
                // true. The first Wi-Fi reading has no stored name, so the flag stays false.
                this._wifiNameChanged = ! this._wificurName.equalsIgnoreCase(info.getExtraInfo());
            }
            this._wificurName = info.getExtraInfo();
            return Status.Network_Wifi_Actived;
        } else if (ConnectivityManager.TYPE_MOBILE == info.getType())
            return Status.Network_Mobile_Actived;

        // Connected types other than Wi-Fi and mobile are logged and reported as disconnected.
        Tlog.w(TAG, "getNetworkStatus, type=" + info.toString());
        return Status.Network_Diconnected;
    }

    boolean _wifiNameChanged = false;
    String _wificurName;
    private static final IntentFilter FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    public  class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            Status curStatus = getNetworkStatus(context);

            // Wi-Fi followed by Wi-Fi with a new name still notifies listeners, passing the same
            // status.
            if (_netStatus != curStatus ||
                    (Status.Network_Wifi_Actived == _netStatus && _wifiNameChanged)) {
                _netStatus = curStatus;

                // Callbacks run under the list lock, on a copy of the list, so a listener may
                // register or unregister from inside onNetworkChanged.
                synchronized (_listeners) {
                    for (Listener cb : new LinkedList<Listener>(_listeners)) {
                        cb.onNetworkChanged(_netStatus);
                    }

                }
            }
        }
    }

}
