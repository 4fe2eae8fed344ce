/*
 * Finds controllable units on the local Wi-Fi network over UDP port 23456, then sends them remote
 * key codes and rename commands, and reports results and accelerometer shakes to the rest of the
 * app as broadcast intents. onStartCommand starts a background search thread and registers the
 * shake listener. A search reloads saved unit settings from the file "mtvdb", pings each saved
 * address directly, then broadcasts a ping and listens for replies, adding new powered-on units to
 * the application object. Key and rename requests are parked in fields and sent one at a time by a
 * separate remote thread. Outgoing frames are built by SetSendBuffer in a static send buffer.
 */
package com.drataro.mtvctrl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class commservice extends Service {

	//Message Header Parsing 
	private static final int MSG_START_BYTE = 0;//Fixed Value
	private static final int MSG_PROTOCOL_VER = 1;
	/**
	 * Offsets into a frame: start byte, version, two destination bytes, request type in the top
	 * two bits of byte 4, then little-endian content length (5-6), command ID (7-8) and command
	 * length (9-10), the command content from byte 11, and the end byte.
	 */
	private static final int MSG_DES_ID = 2;//Device ID 1： MTV 0：Remote 2：Broadcast
	private static final int MSG_REQ_TYPE = 4;//1:PING
	private static final int MSG_CONTENT_LEN = 5;
	private static final int MSG_CMD_ID_LEN = 9;
	private static final int MSG_CMD_ID = 7;
	private static final int MSG_CMD_CONTENT = 11;
	/**
	 * Eleven header bytes plus the end byte, so a frame is always command length + 12 bytes long.
	 */
	private static final int MSG_LEN_MIN = 12;//Minimum Length
	public static final String LISTUPDATE = "List update";
	public static final String ADDUNIT = "Add Item";
	public static final String AUTORUN = "Auto run";
	
	//Structure Value
	private static final byte START_BYTE = (byte)0x55;
    private static final byte PROTOCOL_VERSION = 0;
    private static final byte END_BYTE = (byte)0xAA;
    /**
     * Cap on listed units; AddUnit refuses more and Search_MTV stops reading once the total
     * reaches it.
     */
    private static final int MAXUnit = 20;
    private static final int CPUID_SIZE = 16;
    
    //UDP Socket port Number
    private static final int REMOTE_PORT = 23456;
    
    //Timeout value
    private static final int PORT_TIMEOUT_SHORT_MS = 500;
    private static final int PORT_TIMEOUT_MS = 1000;
    /**
     * Search_MTV listens for this many rounds, and each round ends on a 500 ms gap with no packet,
     * so an idle network is searched for about 4 s.
     */
    private static final int PORT_TIMEOUT_500MSCount = 8;
    
    //Database Memory size
	private static final int dbBUFFER_SIZE = 16;//128bit = 16 Byte CPU ID 
	/**
	 * Words 0-5 hold the header fields handed to SetSendBuffer and words from 6 on hold the
	 * command content, one byte per word.
	 */
	private static final int Cmd_SIZE = 50;
	private static final int Buflen = 200;
	private static short CmdArray[] = new short[Cmd_SIZE];
	/**
	 * These buffers, CmdArray and the packets are static. A search and the remote thread run side
	 * by side, so each builds and sends its packet while it holds the lock on out, and the remote
	 * thread receives into Remotein.
	 */
	private static byte Sendbuf[] = new byte[Buflen];
	private static byte Recvbuf[] = new byte[Buflen];
	private static byte RemoteRecvbuf[] = new byte[Buflen];
	private static byte TmpCPUID[] = new byte[CPUID_SIZE];
	private static DatagramPacket out = new DatagramPacket(Sendbuf,Buflen);
	private static DatagramPacket in = new DatagramPacket(Recvbuf,Buflen);
	private static DatagramPacket Remotein = new DatagramPacket(RemoteRecvbuf,Buflen);
	/**
	 * Settings restored from the saved file, matched to live units by CPU ID in AddUnit, and
	 * cleared after a search that found at least one unit.
	 */
	private static UnitObj[] InitDataClient = new UnitObj[50]; 
	/**
	 * One saved settings record: ratio float bits in bytes 0-3, color in 4, scale and shake flags
	 * in 5 and 6, scroll position in 7-10 and the IPv4 address in 11-14.
	 */
	private byte buffersetting[] = new byte[dbBUFFER_SIZE];
	
	//SAVE TEMP Returned data from local with CPU ID
	private int datalen;
	/**
	 * Makes AddUnit send AUTORUN at most once until RestartPing clears it.
	 */
	private boolean LastUnitFound = false;
	private InetAddress OwnAddr;
	
	/**
	 * Each runnable compares the current thread with these fields, so a thread that was stopped or
	 * replaced skips its work and leaves the field alone.
	 */
	private volatile Thread Remotethread;
	private volatile Thread BGthread;
	
	//SHAKING Lock Module
	private static final int GSensorCheckInterval = 100;
	private static final float SHAKE_THRESHOLD = 0.8f;
	private static final int ShakeDelayCount = 1500;
	public static final String SHAKEDETECT="Shake detcted";
	private float CurrentG;
	private float LastG;
	private SensorManager mSensorManager ;
	
	StartupRunnable BGThreadRunnable = new StartupRunnable();
	mtvctrlapp AppData;
	private final IBinder mBinder = new CommserviceBinder();
	
	/**
	 * A call while a search is already running does nothing, so only one search runs at a time.
	 */
	public synchronized void StartBGThread()
	{
		if (BGthread == null)
		{
	        BGthread = new Thread(BGThreadRunnable);
	        BGthread.start();
		}		
	}
	
	/**
	 * The field is cleared before the interrupt, so the stopped runnable sees it is no longer
	 * current; Search_MTV only checks the interrupt flag between listening rounds.
	 */
	public synchronized void StopBGThread()
	{
		if (BGthread != null)
		{
			Thread TmpThreadPtr = BGthread;
			BGthread = null;
			TmpThreadPtr.interrupt();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
	
	class CommserviceBinder extends Binder
	{
		commservice getService()
		{
			return commservice.this;
		}
	}

	@Override
	public void onCreate() 
	{
		// The application object holds the unit list shared with the activities.
		AppData = ((mtvctrlapp)getApplicationContext());
		
		out.setData(Sendbuf);
        in.setData(Recvbuf);
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		super.onCreate(); 
	}
	
	public void stopThreads()
	{
		StopBGThread();
		StopRemoteThread();
	}
	
	private long lastupdate = 1;
	private long lastTime = 1;
	private long curTime = 1;
	
	private SensorEventListener Shakelistener = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        public void onSensorChanged(SensorEvent event) {
        	// Readings are sampled at most every 100 ms; the rest are dropped.
        	curTime = System.currentTimeMillis();
            if (curTime - lastTime >= GSensorCheckInterval) {
              lastTime = curTime;
            
              // Magnitude in g: the square root of the summed squared axes over gravity, so a
              // phone at rest reading (0, 0, 9.81) gives 1.0.
              CurrentG = (float) Math.pow((event.values[0] / SensorManager.GRAVITY_EARTH),2);
              CurrentG += Math.pow((event.values[1] / SensorManager.GRAVITY_EARTH),2);
              CurrentG += Math.pow((event.values[2] / SensorManager.GRAVITY_EARTH),2);
              CurrentG = (float)Math.sqrt(CurrentG);
              
              // A jump of more than 0.8 g between samples counts as a shake; from a resting 1.0 a
              // sample of 1.9 g qualifies.
              if (Math.abs(CurrentG - LastG) > SHAKE_THRESHOLD) {
            	  	// Within 1500 ms of the last broadcast a shake is dropped, but LastG still
            	  	// follows the reading so the next comparison starts from it.
            	  	if (curTime - lastupdate < ShakeDelayCount ) {
            		LastG = CurrentG;
            		return;
            	  	}
            	  	lastupdate = curTime;
            	  	
            	  	Intent intent = new Intent(SHAKEDETECT);
                    sendBroadcast(intent);
              }
              LastG = CurrentG;
            }
        }
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		curTime = System.currentTimeMillis();
		
    	// Starting lastupdate at now blocks any shake broadcast for the first 1500 ms.
    	lastupdate = lastTime = curTime;
		
		
		StartBGThread();
		
		mSensorManager.registerListener(Shakelistener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		StopBGThread();
		mSensorManager.unregisterListener(Shakelistener);
		super.onDestroy();
	}
	
	/**
	 * Big-endian, needs at least four bytes; {0x12, 0x34, 0x56, 0x78} gives 0x12345678, and only
	 * b[0] keeps its sign.
	 */
	public static final int byteArrayToInt(byte[] b) 
    {
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }

    /**
     * The inverse of byteArrayToInt: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static final byte[] intToByteArray(int value) 
    {
        return new byte[] {
          (byte)(value >>> 24),
          (byte)(value >>> 16),
          (byte)(value >>> 8),
          (byte)value
         };
    }
	
	/**
	 * The flag is cleared even when a search is already running, so that search can still send
	 * AUTORUN.
	 */
	public void RestartPing()
	{
		LastUnitFound = false;
		StartBGThread();
	}
	
	/**
	 * A positive acknowledgement in Recvbuf is a well-formed frame with command ID 0x1001, command
	 * length 2 and content value 4.
	 */
	private boolean Is_Remote_ACK()
	{
		boolean Success = false;
		
		if (FormatCorrect(Recvbuf))
		{
			final int ReturnID = getPacketCmdID();
			if (ReturnID == 0x1001)
			{
				if ((Recvbuf[MSG_CMD_ID_LEN] + (Recvbuf[MSG_CMD_ID_LEN+1] << 8)) == 2)
				{
					if ((Recvbuf[MSG_CMD_CONTENT] + (Recvbuf[MSG_CMD_CONTENT+1] << 8)) == 4) //Success
					{
						Success = true;
					}
				}
			}
		}
		return Success;
	}
	
	private boolean FormatCorrect(byte ReceiveBuf[])
	{
		boolean Complete = false;
		if (ReceiveBuf[MSG_START_BYTE] == START_BYTE) //Start Byte Correct
		{
			// The content length counts the command ID and command length fields plus the content;
			// a ping reply with length 4 puts its end byte at 4 + 7 = 11.
			final int Len = (ReceiveBuf[MSG_CONTENT_LEN] & 0xFF) + (ReceiveBuf[MSG_CONTENT_LEN+1] & 0xFF) * 0x100;
			// The end byte sits at Len + 7, the same offset SetSendBuffer uses. The bounds check
			// stops a bad length field from indexing past the buffer.
			if (Len + MSG_CMD_ID < ReceiveBuf.length && ReceiveBuf[Len + MSG_CMD_ID] == END_BYTE) //Stop Byte Correct
			{
				Complete = true;
			}
		}
		return Complete;
	}
	
	/**
	 * Binds the fixed port 23456, so it returns false while another socket holds it; any
	 * well-formed reply with command ID 0x1004 within 1000 ms counts as found, whichever address
	 * sent it.
	 */
	private boolean Ping_Unit(InetAddress TargetAddr)
	{
		boolean UnitFound = false;
		DatagramSocket sockfd;
		
		try{
			sockfd = new DatagramSocket(REMOTE_PORT);
			sockfd.setSoTimeout(PORT_TIMEOUT_MS);
		}
		catch (SocketException e1){
			return false;
		}
		
		//Generate Packet Content
        CmdArray[0] = 1; //MTV ID
        CmdArray[1] = 0;
        CmdArray[2] = 1; //Remote ID
        CmdArray[3] = 0x04;
        CmdArray[4] = 1; //Command length
        CmdArray[5] = 0;
        
        // With no content the frame is 12 bytes.
        datalen = SetSendBuffer(CmdArray);

        try {
            out.setData(Sendbuf,0,datalen);
            out.setAddress(TargetAddr);
            out.setPort(REMOTE_PORT);
            sockfd.send(out);
            sockfd.receive(in);
            
            //Check back Packet
    		if (FormatCorrect(Recvbuf))
    		{
    			final int ReturnID = getPacketCmdID();
    			if (ReturnID == 0x1004)
    			{
    				UnitFound = true;
    			}
    		}
        }
        catch (IOException e1){
        	
        }
   
        sockfd.close();
		return UnitFound;	
	}
	    
	/**
	 * In demo mode no packet is sent and the result is true; otherwise the saved address is pinged
	 * and kept in SelectedAddr for later commands.
	 */
	public boolean Search_CurrentUnit()
	{
		boolean Success = true;
    	if (!AppData.isDemoMode())
    	{
    		SelectedAddr = AppData.getAddr();
    		if (!Ping_Unit(SelectedAddr))
    		{
    			Success = false;
    		}
    	}
    	return Success;
    }
	
	private InetAddress SelectedAddr;
	/**
	 * Request mailbox written by the caller and read by the remote thread; a newer key code
	 * overwrites one not yet sent.
	 */
	private int RemoteCodeBuf = 0;
	private boolean RemoteCodereq = false;
	private String UnitNameBuf = null;
	private boolean UnitNamereq = false;
	
	public void SendRemoteKey(int RemoteCode)
	{
		if (!AppData.isDemoMode())
	    {
			RemoteCodeBuf = RemoteCode;
			RemoteCodereq = true;
			StartRemoteThread();
	    }
	}
	
	/**
	 * Always returns true; the outcome arrives later as the R_RENAME_ERROR broadcast with its
	 * SUCCESS extra.
	 */
	public boolean RenameUnit(String UnitName)
	{
		if (!AppData.isDemoMode())
	    {
			UnitNameBuf = UnitName;
			UnitNamereq = true;
			StartRemoteThread();
	    }
		return true;
	}
	
	RemoteCodeRunnable rmtecoderunnable = new RemoteCodeRunnable();
	
	public synchronized void StartRemoteThread()
	{
		if (Remotethread == null)
		{
			Remotethread = new Thread(rmtecoderunnable);
			Remotethread.start();
		}
	}
	
	public synchronized void StopRemoteThread()
	{
		if (Remotethread != null)
		{
			Thread TmpThreadPtr = Remotethread;
			Remotethread = null;
			TmpThreadPtr.interrupt();
		}
	}
		
    class RemoteCodeRunnable implements Runnable
    {

    	@Override
    	public void run() 
    	{
    		if (Thread.currentThread() == Remotethread)
    		{
    			SelectedAddr = AppData.getAddr();
				// Only one request is handled per run, and a key code wins. A request is taken
				// before it is sent, so one made while it is sent stays pending for the next run.
				if (RemoteCodereq)
				{
					RemoteCodereq = false;
					ThrowRemoteCode(RemoteCodeBuf);
				}
				else if (UnitNamereq)
				{
					UnitNamereq = false;
					ThrowRenameUnit(UnitNameBuf);
				}
    		}
    		// Only the current thread clears the field, and it starts the next run for a pending
    		// request.
    		synchronized (commservice.this)
    		{
    			if (Thread.currentThread() == Remotethread)
    			{
    				Remotethread = null;
    				if (RemoteCodereq || UnitNamereq) StartRemoteThread();
    			}
    		}
    	}
    	
     	/**
     	 * Sends from a system-chosen port so it never competes with the search for port 23456;
     	 * only a failed socket or send is reported, and the reply, if any, is read into Remotein
     	 * and not checked.
     	 */
     	public void ThrowRemoteCode(int RemoteCode)
     	{
    		boolean Error = false;
    		
    		DatagramSocket sockfd = null;
    		synchronized (out)
    		{
	    		//Generate Packet Content
	            CmdArray[0] = 1; //MTV ID
	            CmdArray[1] = 0;
	            CmdArray[2] = 1; //Remote ID
	            CmdArray[3] = 0x08;
	            CmdArray[4] = 4; //Command length
	            CmdArray[5] = 4;
	            // Content is D8 2A, the key code and its complement; code 0x45 gives D8 2A 45 BA
	            // in a 16-byte frame.
	            CmdArray[6] = 0xD8;
	            CmdArray[7] = 0x2A;
	            CmdArray[8] = (short)(RemoteCode & 0xFF);
	            CmdArray[9] = (short)(0xFF - CmdArray[8]);
            
	            datalen = SetSendBuffer(CmdArray);
    		
	            try {
	                sockfd = new DatagramSocket();
	                sockfd.setSoTimeout(PORT_TIMEOUT_SHORT_MS);
	                out.setData(Sendbuf,0,datalen);
	                out.setAddress(SelectedAddr);
	                out.setPort(REMOTE_PORT);
	                sockfd.send(out);

	            }
	            catch (IOException e1){
	            	Error = true;
	            }
    		}
            
            // Waiting up to 500 ms for the reply happens after the lock on out is released, so
            // searches are not held up by it.
            if (!Error)
            {
                try {
                    sockfd.receive(Remotein);
                }
                catch (IOException e1){
                }
            }
            else
            {
            	Intent intent = new Intent(getString(R.string.R_REMOTE_ERROR));
    			sendBroadcast(intent);
            }
           
            if (sockfd != null)
            {
            	sockfd.close();
            }
    	}
    	
    	/**
    	 * Unlike a key code, the reply is awaited inside the lock on out for up to 1000 ms, and
    	 * success also stores the new name in the application data.
    	 */
    	public void ThrowRenameUnit(String UnitName)
    	{    	
    		boolean Error = false;   		  		
    		Intent intent = new Intent(getString(R.string.R_RENAME_ERROR));
    		
    		DatagramSocket sockfd;
			try {
				sockfd = new DatagramSocket();
			} catch (SocketException e) {
				intent.putExtra("SUCCESS", false);
				sendBroadcast(intent);
				return;
			}
    		
    		synchronized (out)
    		{
	    		// Zeroing first pads names shorter than 32 bytes with zeros instead of leftovers
	    		// from earlier commands.
	    		for (int i=0;i<Cmd_SIZE;i++)
	    		CmdArray[i] = 0;

	    		//Generate Packet Content
	            CmdArray[0] = 1; //MTV ID
	            CmdArray[1] = 0;
	            CmdArray[2] = 1; //Remote ID
	            // Content length 0x24 = 36, the 32 name bytes plus the four command ID and length
	            // bytes; the frame is 44 bytes.
	            CmdArray[3] = 0x24;
	            CmdArray[4] = 0xA; //Command length
	            CmdArray[5] = 0x20;
            
	            // Encoded with the platform default charset; only the first 32 bytes are framed.
	            byte Tmpbyte[] = UnitName.getBytes();
            	
	            for (int i=0;i<Tmpbyte.length;i++)
	            {
	            	CmdArray[i+6] = Tmpbyte[i];
	            }
            
	            datalen = SetSendBuffer(CmdArray);
            
	            try {
	                sockfd.setSoTimeout(PORT_TIMEOUT_MS);
	                out.setData(Sendbuf,0,datalen);
	                out.setAddress(SelectedAddr);
	                out.setPort(REMOTE_PORT);
	                sockfd.send(out);
	                sockfd.receive(Remotein);
	            }
	            catch (IOException e1){
	            	Error = true;
	            }
    		}
            
            sockfd.close();
            // Checked even after a failed receive, so RemoteRecvbuf may still hold an earlier packet.
            if (!IsRenameDone()) Error = true;
            
            if (Error)
            {
            	intent.putExtra("SUCCESS", false);
            }
            else
            {
            	intent.putExtra("SUCCESS", true);
            	AppData.setUnitName(UnitName);
            }
            
            sendBroadcast(intent);
    	}
    	/**
    	 * Accepts a frame in Remotein with command ID 0x1001 whose content value is 0xA, the
    	 * command ID the rename uses.
    	 */
    	private boolean IsRenameDone()
    	{
    		boolean Success = false;
    		
    		if (FormatCorrect(RemoteRecvbuf))
    		{
    			final int ReturnID = RemoteRecvbuf[MSG_CMD_ID] + (RemoteRecvbuf[MSG_CMD_ID+1] << 8);
        			if (ReturnID == 0x1001)
        			{
        				if ((RemoteRecvbuf[MSG_CMD_CONTENT] + (RemoteRecvbuf[MSG_CMD_CONTENT+1] << 8)) == 0xA)
        				{
        					Success = true;

        				}
        			}
    		}
    		return Success;
    	}
    }
    
    /**
     * Reads Recvbuf, so it applies to search and ping replies, not to frames received into
     * Remotein.
     */
    public int getPacketCmdID()
	{
    	return Recvbuf[MSG_CMD_ID] + (Recvbuf[MSG_CMD_ID+1] << 8);
	}
    
    class StartupRunnable implements Runnable
	{
		InetAddress getBroadcastAddress() throws IOException 
		{
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
		    DhcpInfo dhcp = wifi.getDhcpInfo();
		    if (wifi.isWifiEnabled())
		    {
		    	int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		    	byte[] quads = new byte[4];
		    	for (int k = 0; k < 4; k++)
		    		quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		    	return InetAddress.getByAddress(quads);
		    }
		    else
		    {
		    	return null;
		    }
	    }
		
		/**
		 * Returns 0 once sent, 1 when the socket or send fails, and 2 when there is no broadcast
		 * address; replies are heard later by the socket Search_MTV opens on the same port.
		 */
		private int BroadcastPing()
		{
			DatagramSocket sockfd;	
			try {
				sockfd = new DatagramSocket(REMOTE_PORT);
			} catch (SocketException e1) {
				return 1;
			}
			
			synchronized (out)
			{
				//Generate Packet Content
		        CmdArray[0] = 0; //MTV ID
		        CmdArray[1] = -1;
		        CmdArray[2] = 1; //Remote ID
		        CmdArray[3] = 0x04;
		        CmdArray[4] = 1; //Command length
		        CmdArray[5] = 0;
		        datalen = SetSendBuffer(CmdArray);
		    
				 try {
			            sockfd.setBroadcast(true);
			            InetAddress BroadcastAddr = getBroadcastAddress();   
			            if (BroadcastAddr == null)
			            {
			            	sockfd.close();
			            	return 2;
			            }
		            
			            out.setData(Sendbuf,0,datalen);
			            out.setAddress(BroadcastAddr);
			            out.setPort(REMOTE_PORT);
			            sockfd.send(out);
			        } 
			     catch (IOException e1){
			    	sockfd.close();
			    	return 1;
			    }
				 finally{
					sockfd.close();
			    }
			}
			 
			 return 0;
		}
		
		/**
		 * Send failures are ignored; a unit that misses this ping can still answer the later
		 * broadcast.
		 */
		private void Sendout_Ping(InetAddress TargetAddr, DatagramSocket sockfd)
		{
			synchronized (out)
			{
				//Generate Packet Content
		        CmdArray[0] = 1; //MTV ID
		        CmdArray[1] = 0;
		        CmdArray[2] = 1; //Remote ID
		        CmdArray[3] = 0x04;
		        CmdArray[4] = 1; //Command length
		        CmdArray[5] = 0;
	        
		        datalen = SetSendBuffer(CmdArray);

		        out.setData(Sendbuf,0,datalen);
	            
		        out.setAddress(TargetAddr);
		        out.setPort(REMOTE_PORT);
	            try {
					sockfd.send(out);
				} catch (IOException e) {
					//No error handler
				}
			}
		}
		
		/**
		 * False on a 500 ms timeout or on any frame other than a 0x1004 reply, either of which
		 * ends the caller's collection loop.
		 */
		private boolean Receive_Ping(DatagramSocket sockfd)
		{
			boolean UnitFound = false;
	        try {
	        	sockfd.setSoTimeout(PORT_TIMEOUT_SHORT_MS);
	            sockfd.receive(in);
	            if (FormatCorrect(Recvbuf))
	    		{
	    			final int ReturnID = getPacketCmdID();
	    			if (ReturnID == 0x1004)
	    			{
	    	            UnitFound = true;
	    			}
	    		}
	        }
	        catch (IOException e1){ 
	            
	        }
	        return UnitFound;
		}
	
		/**
		 * Each round reads frames until a 500 ms gap throws a timeout, then the interrupt flag is
		 * checked; when the list is already full the rounds pass without reading. The result is
		 * always true.
		 */
		private boolean Search_MTV()
		{
			boolean Success = true;
			DatagramSocket sockfd;	
			try {
				sockfd = new DatagramSocket(REMOTE_PORT);
			} catch (SocketException e1) {
				return false;
			}
				
			for (int i = 0; i < PORT_TIMEOUT_500MSCount; i++) {
	            try {
	            	sockfd.setSoTimeout(PORT_TIMEOUT_SHORT_MS);
	            	while (AppData.getTotal() < MAXUnit)
                    {
                    	sockfd.receive(in);
                		if (FormatCorrect(Recvbuf))
                		{
                			final int ReturnID = getPacketCmdID();
                			InetAddress PacketAddr = in.getAddress(); 
                			// Command ID 0x0001 is the ID the pings themselves carry; the sender
                			// of such a frame is kept in OwnAddr.
                			if (ReturnID == 0x0001) //Own string
                			{
                				OwnAddr = PacketAddr;
                			}
                			else if (ReturnID == 0x1004)
                			{
                				AddUnit();
                			}
                		}
                    }
	            }
	            catch (IOException e1){ 
	                
	            }
	            
	            if (Thread.currentThread().isInterrupted()) break;
	        } 
			sockfd.close();
			return Success;
		}
		
		/**
		 * Returns false for a known CPU ID, a unit whose power bit is clear, or a full list;
		 * direct-ping collection in findUnit stops at the first false.
		 */
		private boolean AddUnit()
		{
			boolean Success = true;
    		
    		boolean UnitinList = false;
            byte[] TmpID = new byte[CPUID_SIZE];
            // The unit's 16-byte CPU ID sits at bytes 81-96 of the reply and its power bit is bit
            // 0 of byte 97.
            System.arraycopy(Recvbuf, 81, TmpID, 0, CPUID_SIZE);
            
            for (int i =0;i<AppData.getTotal();i++) //Check if already in list
            {
            	if (Arrays.equals(TmpID, AppData.Client[i].CPUID)) 
            	{
            		UnitinList = true;
            		break;
            	}
            }
    		if (!UnitinList && ((Recvbuf[97] & 0x1) == 1)	&& AppData.getTotal() < MAXUnit)//New Unit & power on
            {
            	// The position returned here identifies the unit in the ADDUNIT and AUTORUN
            	// broadcasts.
            	final int mUnit = AppData.AddUnitObj(in);
    			for (int i=0;i<InitDataClient.length;i++)
    			{
    				if (InitDataClient[i] != null)
    				{
    					if (Arrays.equals(InitDataClient[i].CPUID, TmpID)) 
    					{
    						AppData.setRatio(mUnit, InitDataClient[i].Curratio);
    						AppData.setSkin(mUnit, InitDataClient[i].RemoteColor);
    						AppData.setScaleLock(mUnit, InitDataClient[i].NoScale);
    						AppData.setShakeLock(mUnit, InitDataClient[i].ShakeLock);
    						AppData.setScrollpos(mUnit, InitDataClient[i].Scrollpos);
    						break;
    					}
    				}
    			}
    			
    			Intent intent = new Intent(ADDUNIT);
    			intent.putExtra("UNITNAME",AppData.getName(mUnit));
    			intent.putExtra("UNITPOS",mUnit);
    			sendOrderedBroadcast(intent, null);
    			
    			// AUTORUN fires when the unit last selected by the user reappears, at most once
    			// per cleared flag.
    			if (Arrays.equals(TmpID, AppData.LastSelectedUnitID) && !LastUnitFound)
    			{
    				LastUnitFound = true;
    				final Intent intent3 = new Intent(AUTORUN);
    				intent3.putExtra("UNITPOS",mUnit);
    				sendOrderedBroadcast(intent3, null);
    			}
            }
            else
            {
            	Success = false;
            }
    		return Success;
		}
		
		/**
		 * The file holds a 16-byte last-selected CPU ID, then pairs of a 16-byte CPU ID and a
		 * 16-byte settings record; a read shorter than 16 bytes ends parsing and a missing file
		 * skips it.
		 */
		public void findUnit() {
			
    		boolean SentPing = false;
			
			 //Unit limit and temp database
			 AppData.clear();
			 int GetUnitCount = 0;
			 FileInputStream fis = null;
			 try {
				    fis = openFileInput("mtvdb");
					if (fis.read(TmpCPUID) == dbBUFFER_SIZE)
					{
						System.arraycopy(TmpCPUID, 0, AppData.LastSelectedUnitID, 0, dbBUFFER_SIZE); //LAST SELECTED UNIT ID
						while ((fis.read(TmpCPUID) == dbBUFFER_SIZE) && (fis.read(buffersetting) == dbBUFFER_SIZE))
						{
							 byte[] IPbyte = new byte[4];
							 IPbyte[0] = buffersetting[11];
							 IPbyte[1] = buffersetting[12];
							 IPbyte[2] = buffersetting[13];
							 IPbyte[3] = buffersetting[14];
							 
							 InitDataClient[GetUnitCount] = new UnitObj();
							 System.arraycopy(TmpCPUID, 0, InitDataClient[GetUnitCount].CPUID, 0, dbBUFFER_SIZE);
							 
							 // Little-endian float bits: bytes 00 00 80 3F give 0x3F800000, which
							 // is a ratio of 1.0.
							 int TmpSize = (buffersetting[0] & 0xFF);
							 TmpSize += (buffersetting[1] & 0xFF) * 0x100;
							 TmpSize += (buffersetting[2] & 0xFF) * 0x10000;
							 TmpSize += (buffersetting[3] & 0xFF) * 0x1000000;
							 InitDataClient[GetUnitCount].Curratio = Float.intBitsToFloat(TmpSize);
							 InitDataClient[GetUnitCount].RemoteColor = buffersetting[4];
							 // A stored 0 means the flag is set, for both the scale and the shake
							 // lock.
							 InitDataClient[GetUnitCount].NoScale = buffersetting[5] == 0;
							 InitDataClient[GetUnitCount].ShakeLock = buffersetting[6] == 0;
							 
							 TmpSize = (buffersetting[7] & 0xFF);
							 TmpSize += (buffersetting[8] & 0xFF) * 0x100;
							 TmpSize += (buffersetting[9] & 0xFF) * 0x10000;
							 TmpSize += (buffersetting[10] & 0xFF) * 0x1000000;
							 InitDataClient[GetUnitCount].Scrollpos = TmpSize;
				
							 InitDataClient[GetUnitCount].ClientAddr = InetAddress.getByAddress(IPbyte);
							 GetUnitCount += 1;
						}
					}
					fis.close();
				} 
			catch (IOException e){
					
			}
			
			//Ping stored data to reduce broadcast usage.
			DatagramSocket sockfd;	
			try {
				sockfd = new DatagramSocket(REMOTE_PORT);
				// Every saved address is pinged before any reply is read, so all units can answer
				// during the same collection loop.
				for (int i=0;i<GetUnitCount;i++)
				{
					Sendout_Ping(InitDataClient[i].ClientAddr,sockfd);
					SentPing = true;
				}
				if (SentPing)
				{
					while(Receive_Ping(sockfd))
					{
						if (!AddUnit()) break;
					}
				}
				sockfd.close();
			} catch (IOException e) {
			}
			
			boolean Error = false;
			 // When there is no broadcast address but direct pings already found units, the search
			 // ends without a broadcast phase or network error; with none found it still listens.
			 final int ErrFlag = BroadcastPing();
			 if (ErrFlag == 1)		 
			{
				Error = true;
			}
			else if (ErrFlag == 2)
			{
				//Network no IP
				if (AppData.getTotal() == 0) return;
			}
			 
			if (!Search_MTV()) Error = true; 
			
			if (Error)
			{
				Intent intent = new Intent(getString(R.string.R_NET_ERROR));
	    		sendBroadcast(intent);
			}
		}
		
		public void run() {
			
			// A search stopped before it began does no work at all.
			if (Thread.currentThread() == BGthread)
			{
				//Data base for IP/CPU_ID/range/color/scale command
				findUnit();
				if (AppData.getTotal() == 0)
				{
					final Intent intent = new Intent(getString(R.string.R_PING_ERROR));
					sendBroadcast(intent);
				}
				else
				{
					final Intent intent = new Intent(LISTUPDATE);
					intent.putExtra("UNITTOTAL",AppData.getTotal());
					sendOrderedBroadcast(intent, null);
					// Saved settings are dropped only after a search that found units; after an
					// empty search they stay for the next attempt.
					for (int i=0;i<InitDataClient.length;i++)
		    		{
		    			 InitDataClient[i] = null;
		    		}
				}
			}
			// Only the current thread clears the field, so a search stopped and started again is
			// not cleared by the one it replaced.
			synchronized (commservice.this)
			{
				if (Thread.currentThread() == BGthread) BGthread = null;
			}
		}
	}
	
	/**
	 * Words 0 and 1 give destination type and ID: types 0 and 2 put the ID's low byte in byte 2
	 * and its bits 8-13 under the type in byte 3, type 1 sends ID 0. A ping becomes 55 00 00 40 40
	 * 04 00 01 00 00 00 AA, 12 bytes.
	 */
	private int SetSendBuffer(short MsgContent[])
	{
		Sendbuf[MSG_START_BYTE] = START_BYTE;
		Sendbuf[MSG_PROTOCOL_VER] = PROTOCOL_VERSION;
		switch (MsgContent[0]) //DESID
		{
			case 0:
			case 2:
				Sendbuf[2] = (byte)(MsgContent[1] & 0xFF);
				Sendbuf[3] = (byte)(((MsgContent[0] & 0x3) << 6) + ((MsgContent[1] >> 8) & 0x3F));
				break;
			case 1:
				Sendbuf[2] = 0;
				Sendbuf[3] = (byte)((MsgContent[0] & 0x3) << 6);
				break;
			default:
				Sendbuf[2] = 0; // ID not exist
				Sendbuf[3] = 0;
				break;
		}
		Sendbuf[4] = (byte)((MsgContent[2] & 0x3) << 6);//REQ_TYPE
		// The content length is copied as given, not derived from the command length in word 5.
		Sendbuf[5] = (byte)(MsgContent[3] & 0xFF);//LENGTH 
		Sendbuf[6] = (byte)((MsgContent[3] >> 8) & 0xFF);
		Sendbuf[7] = (byte)(MsgContent[4] & 0xFF);//CMDID
		Sendbuf[8] = (byte)((MsgContent[4] >> 8) & 0xFF);
		Sendbuf[9] = (byte)(MsgContent[5] & 0xFF);//CMD LEN
		Sendbuf[10] = (byte)((MsgContent[5] >> 8) & 0xFF);
		//CMD CONTENT
		for (int i=0;i<MsgContent[5];i++)
		Sendbuf[i + MSG_CMD_CONTENT] = (byte)MsgContent[i+6];
		Sendbuf[MsgContent[5] + MSG_CMD_CONTENT] = END_BYTE;
		return (MsgContent[5] + MSG_LEN_MIN);
	}
}
