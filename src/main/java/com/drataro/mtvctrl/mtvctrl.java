/*
 * Shows the units found by the background communication service as a tappable list and launches
 * the remote-control screen for the chosen unit. onCreate starts and binds the service and
 * registers receivers for unit additions, list updates and autorun; the network and ping error
 * receivers are registered only while the screen is resumed. The list entries, adapter, service
 * reference and dialogs are static, so they outlive a single activity instance. Each refresh path
 * clears the list, clears demo mode, asks the service to restart its ping and shows the loading
 * dialog until a list update or an error arrives.
 */
package com.drataro.mtvctrl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class mtvctrl extends Activity {
	//////utilities
	mtvctrlapp AppData;
	/**
	 * Request code passed with every RemoteOutput launch; onActivityResult does not check it.
	 */
	private static final int SELECTUNIT = 0;  //seleting Unit to access
	
	////// comm service
	private static commservice CommunicationService;
	
	////// broadcast receiver
	private final ErrDemoReceiver receiverErrNET = new ErrDemoReceiver();
	private final ErrDemoReceiver receiverErrPING = new ErrDemoReceiver();
	private final AddUnitReceiver Unitreceiver = new AddUnitReceiver();		
	private final CommserviceReceiver receiverList = new CommserviceReceiver();
	private final AutorunReceiver receiverautorun = new AutorunReceiver();
	//////UI reference
	private static ProgressDialog dialog;
	private static AlertDialog alert;	
	private static ArrayList<String> entries = new ArrayList<String>();	
	private static ArrayAdapter<String> mAdapter;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		AppData = (mtvctrlapp)getApplicationContext();
		AppData.setDemoMode(false);
		
		// entries is static, so the clear below drops names left by an earlier instance of this
		// activity.
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries);
		mAdapter.setNotifyOnChange (true);
		mAdapter.clear();		
		Intent CommunServiceintent = new Intent(this, commservice.class);
		startService (CommunServiceintent);
		ShowLoadingBar();
		// CommunicationService stays null until onServiceConnected runs, which is why later
		// callers test it for null.
		bindService(CommunServiceintent, serviceconnection, BIND_AUTO_CREATE);
		
	    IntentFilter filter0 = new IntentFilter(commservice.ADDUNIT);
	    registerReceiver(Unitreceiver, filter0);	          
	    
	    IntentFilter filter1 = new IntentFilter (commservice.LISTUPDATE);
	    registerReceiver(receiverList, filter1);	    

	    IntentFilter filter6 = new IntentFilter (commservice.AUTORUN);
	    registerReceiver(receiverautorun, filter6);

	    
	    AttachedDeviceList();
	    
	}
	private void AttachedDeviceList(){
		final ListView DeviceList = (ListView) findViewById(R.id.IDDevice);
		if (null != DeviceList){
			DeviceList.setAdapter(mAdapter);
			DeviceList.setClickable(true);
		
			// Position indexes both the adapter and the unit list in AppData; RemoteOutput is
			// started only when setUnit accepts that index.
			DeviceList.setOnItemClickListener(new ListView.OnItemClickListener() {					
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int Position, long id) {
					if (AppData.setUnit(Position)){
						// The loading layout replaces the list until a result comes back;
						// onActivityResult restores the main layout.
						setContentView (R.layout.loadingscrn);
						Intent intent = new Intent(mtvctrl.this, RemoteOutput.class);					
						intent.putExtra("TEXT", mAdapter.getItem(Position));
						AppData.setDemoMode(false);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("UNITPOSITION", Position);					
						startActivityForResult(intent, SELECTUNIT);					
					}				
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		setContentView(R.layout.main);
		// On result code 1 the list is shown again: it must be re-attached because setContentView
		// built new views, and then discovery restarts. Any other result closes this screen.
		if (resultCode == 1){
			if(null != CommunicationService){				
				AttachedDeviceList();
				mAdapter.clear();
				ShowLoadingBar();
				AppData.setDemoMode(false);
				CommunicationService.RestartPing();				// Restart PING
			}
			else{
				// Without a bound service no ping can be restarted, so this screen is replaced by
				// a fresh instance that starts and binds the service again.
				finish();					
				Intent intent = new Intent(this, mtvctrl.class);
				startActivity(intent);
			}						
		}
		else
			finish();
		
	}
	
	@Override
	public void onDestroy(){
		unregisterReceiver(Unitreceiver);				
		unregisterReceiver(receiverList);
		unregisterReceiver(receiverautorun);
		// Unbinding and stopping the service here ends discovery along with this screen; the error
		// receivers were already unregistered in onPause.
		unbindService(serviceconnection);		
		if (null != CommunicationService){
			CommunicationService.stopThreads();		
			CommunicationService.stopSelf();
		}
		AppData.UpdateDBList(false);
		super.onDestroy();
	}

	
	@Override
	public void onPause(){
		// These pair with the registrations in onResume, so error dialogs appear only while this
		// screen is in front.
		unregisterReceiver(receiverErrNET);
		unregisterReceiver(receiverErrPING);
		StopLoadingBar();
		super.onPause();
	}
	
    @Override
    public void onResume(){
    	super.onResume();
	    IntentFilter filter2 = new IntentFilter (this.getString(R.string.R_NET_ERROR));
	    registerReceiver(receiverErrNET, filter2);
	    IntentFilter filter4 = new IntentFilter (this.getString(R.string.R_PING_ERROR));
	    registerReceiver(receiverErrPING, filter4);
	    
	    // Demo mode is set when the demo button launches RemoteOutput, so returning here
	    // afterwards closes the list screen.
	    if (AppData.isDemoMode()){
	    	finish();
	    }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.add(0, 0, 0, getString(R.string.MenuRefresh))
    		.setIcon(R.drawable.ic_menu_refresh);    	
        return true;	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the refresh item is added, so any item selection restarts discovery.
    	mAdapter.clear();
		AppData.setDemoMode(false);
		if (null != CommunicationService)
			CommunicationService.RestartPing();				// Restart PING
        ShowLoadingBar();
	    return true;
    }

	private void ShowLoadingBar(){
		// Dismisses any earlier dialog first, so the static field never leaves one showing without
		// a reference.
		StopLoadingBar();		
		dialog = ProgressDialog.show(mtvctrl.this, "", getString(R.string.Loading), true);
		dialog.setCancelable(true);
	}
	
	private void StopLoadingBar(){
		if(null != dialog){
			if (dialog.isShowing()){
				dialog.cancel();
			}
			dialog = null;	
		}
	}

	private class CommserviceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			StopLoadingBar();
			Bundle extras = intent.getExtras();
			int mUnit;			
			if (extras != null) { 
				mUnit = extras.getInt("UNITTOTAL");				
			}else{
				return ;
			}
			// Rebuilds the list from AppData only when the reported total differs from the shown
			// count: with 2 shown and UNITTOTAL 3, the list is cleared and names 0 to 2 are added.
			// Equal counts keep the list as the ADDUNIT broadcasts built it. A broadcast with no
			// extras only stops the loading dialog.
			if(mUnit != mAdapter.getCount()){
				mAdapter.clear();
				for (int i = 0; i < mUnit; i++){
					mAdapter.add(AppData.getName(i));					 
				}				
			}
		}
	}
	
	private class AddUnitReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String Item;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Item = extras.getString("UNITNAME");
				if(Item != null)  mAdapter.add (Item);
			}
		}
	}

	private class AutorunReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Bundle.getInt yields 0 when UNITPOS is absent, so an extras bundle without it
				// selects the first unit.
				int Item = extras.getInt("UNITPOS");
				StopLoadingBar();
				if (AppData.setUnit(Item)){
					setContentView (R.layout.loadingscrn);
					AppData.setDemoMode(false);
					Intent intent2 = new Intent(mtvctrl.this, RemoteOutput.class);									
					intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent2.putExtra("UNITPOSITION", Item);					
					startActivityForResult(intent2, SELECTUNIT);					
				}
			}
		}
	}
	
	/**
	 * Serves both the network and ping error actions; the title is the action string, and only a
	 * ping error adds a message.
	 */
	private class ErrDemoReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			 StopLoadingBar();
			 AlertDialog.Builder builder = new AlertDialog.Builder(mtvctrl.this);
			 builder.setIcon(R.drawable.alert_dialog_icon);
		     builder.setTitle(intent.getAction());
		     if (intent.getAction().equals(mtvctrl.this.getString(R.string.R_PING_ERROR)))
		    	 builder.setMessage(mtvctrl.this.getString(R.string.R_PING_CONTENT));		     
		     // Demo enters RemoteOutput with a test-unit label and no unit position; Retry repeats
		     // the refresh path; Quit and cancelling the dialog both finish this screen.
		     builder.setPositiveButton(mtvctrl.this.getString(R.string.ButtonDemo), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 Intent intent = new Intent(mtvctrl.this, RemoteOutput.class);		        	
		        	 AppData.setDemoMode(true);
		        	 intent.putExtra("TEXT", mtvctrl.this.getString(R.string.testUnit));
		        	 startActivity(intent);		          
		           }
		         });
		     builder.setNeutralButton(mtvctrl.this.getString(R.string.ButtonRetry), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 mAdapter.clear();
		        	 AppData.setDemoMode(false);
		        	 if (null != CommunicationService)
		        		 CommunicationService.RestartPing();				// Restart PING
		        	 ShowLoadingBar();
		           }
		         });
		     builder.setNegativeButton(mtvctrl.this.getString(R.string.ButtonQuit), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			finish();
		    		}
		    	});
		     builder.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();						
					}
				});
		     // Only one error alert is kept: a still-showing one is dismissed first, and failures
		     // from that dismissal are ignored.
		     if (null != alert)
		    	 try{
		    		 if (alert.isShowing())
		    			 alert.dismiss();
		    	 }catch(Exception ex){}			
		     alert = builder.create();		     
		     alert.show();
		}			
	}
	
     
	     
	/**
	 * Sets the shared static service reference on binding and clears it on disconnection.
	 */
	private ServiceConnection serviceconnection = new ServiceConnection(){
    	public void onServiceConnected(ComponentName className, IBinder service) 
    	{
    		 CommunicationService = ((commservice.CommserviceBinder) service).getService();
    	}

    	public void onServiceDisconnected(ComponentName className) 
    	{
    		CommunicationService = null;
    	}
    }; 
    
    
}
