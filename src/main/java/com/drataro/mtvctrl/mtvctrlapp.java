/*
 * Keeps an app-wide table of up to 20 discovered units, each built from a received datagram, and
 * tracks which one is current so the overloads without a position act on it. In demo mode the
 * setters do nothing and the getters return fixed defaults: one unit named "DemoUnit" at index 0.
 * UpdateDBList merges each unit's display settings with a private file. It either loads stored
 * settings into matching units or writes their current settings, and rebuilds the file through a
 * temporary copy. The table, counters and demo flag are shared state, and clear resets them
 * together.
 */
package com.drataro.mtvctrl;

import android.app.Application;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

public class mtvctrlapp extends Application {
	
	private static final int MAXUnit =20;
	private static final int CPUID_SIZE = 16;
	/**
	 * Each stored settings record is as long as a CPU ID, so every file entry after the header is
	 * two 16-byte blocks.
	 */
	private static final int dbBUFFER_SIZE = CPUID_SIZE;
	/**
	 * Static and public, so one table is shared by every user of the class; AddUnitObj fills slots
	 * 0 to UnitCount - 1 in order.
	 */
	public static UnitObj[] Client 	=  new UnitObj[MAXUnit];
	/**
	 * Written as the 16-byte header of the settings file, and filled from it when settings are
	 * loaded.
	 */
	public byte[] LastSelectedUnitID = new byte[CPUID_SIZE];
	public int NextUnit = 0;
	public int UnitCount = 0;
	public int CurrentUnit = 0;
	private boolean DemoMode = false;
	/**
	 * Scratch buffers that UpdateDBList reuses for each record it reads or writes.
	 */
	private byte[] buffersetting = new byte[dbBUFFER_SIZE];
	private byte[] TmpCPUID = new byte[CPUID_SIZE];
	/**
	 * Returns the slot index given to the new unit, or -1 once all 20 slots are taken; e.g. the
	 * first call on an empty table returns 0 and sets UnitCount to 1.
	 */
	public int AddUnitObj(DatagramPacket input) {
		 if(UnitCount >= MAXUnit)
			 return -1;
		 Client[UnitCount] = new UnitObj(input);
		 int Ret = UnitCount;
		 UnitCount++;
		 return Ret;
	}
	public boolean UnitExist() {
		if(Client[CurrentUnit]==null)
			return false;
		else 
			return true;
	}
	public void setDemoMode(boolean demo) {
		DemoMode = demo;
	}
	public boolean isDemoMode() {
		return DemoMode;
	}
	/**
	 * position must be 0 to 19 or the array access throws. An empty slot or demo mode leaves the
	 * current unit unchanged and returns false. On success the unit's ID is remembered so the next
	 * UpdateDBList saves it as the last selection.
	 */
	public boolean setUnit(int position) {
		boolean selected = false;
		if(!DemoMode&&Client[position]!=null) {
			CurrentUnit = position;
			System.arraycopy(Client[CurrentUnit].CPUID, 0, LastSelectedUnitID, 0, CPUID_SIZE);				
			selected = true;
		}
		return selected;
	}
	public int getUnit() {
		if(DemoMode)
			return 0;
		return CurrentUnit;
	}
	public InetAddress getAddr() {
		if(!DemoMode&&Client[CurrentUnit]!=null)
			return Client[CurrentUnit].getAddress();
		return null;
	} 
	public void setRatio(float ratio) {
		setRatio(CurrentUnit, ratio);
	}
	/**
	 * Like the other per-position setters, this ignores an empty slot and demo mode without
	 * reporting it.
	 */
	public void setRatio(int pos ,float ratio) {
		if(!DemoMode&&Client[pos]!=null)
			Client[pos].Curratio = ratio;
	}
	public float getRatio() {
		return getRatio(CurrentUnit);
	}
	public float getRatio(int pos) {
		if(!DemoMode&&Client[pos]!=null)
			return Client[pos].Curratio;
		else
			return 0;
	}
	public void setScrollpos(int pos) {
		setScrollpos(CurrentUnit, pos);
	}
	public int getScrollpos() {
		return getScrollpos(CurrentUnit);
	}
	public void setScrollpos(int unit,int pos) {
		if(!DemoMode&&Client[unit]!=null)
			Client[unit].Scrollpos = pos;
	} 
	public int getScrollpos(int pos) {
		if(!DemoMode&&Client[pos]!=null)
			return Client[pos].Scrollpos;
		else
			return 0;
	}
	public void setSkin(byte on) {
		setSkin(CurrentUnit, on);
	}
	public void setSkin(int pos, byte on) {
		if(!DemoMode&&Client[pos]!=null)
			Client[pos].RemoteColor = on;
	} 
	public byte getSkin() {
		return getSkin(CurrentUnit);
	}
	public byte getSkin(int pos) {
		if(!DemoMode&&Client[pos]!=null)
			return Client[pos].RemoteColor;
		else return 0;
	}
	public void setShakeLock(boolean Lock) {
		setShakeLock(CurrentUnit, Lock);
	}
	public boolean getShakeLock() {
		return getShakeLock(CurrentUnit);
	}
	public boolean getShakeLock(int pos) {
		if(!DemoMode&&Client[pos]!=null)
			return Client[pos].ShakeLock;
		else
			return false;
	}
	public void setShakeLock(int pos, boolean Lock) {
		if(!DemoMode&&Client[pos]!=null)
			Client[pos].ShakeLock = Lock;
	}
	public void setScaleLock(boolean Lock) {
		setScaleLock(CurrentUnit, Lock);
	}
	public void setScaleLock(int pos, boolean Lock) {
		if(!DemoMode&&Client[pos]!=null)
			Client[pos].NoScale = Lock;
	}
	public boolean getScaleLock() {
		return getScaleLock(CurrentUnit);
	}
	public boolean getScaleLock(int pos) {
		if(!DemoMode&&Client[pos]!=null)
			return Client[pos].NoScale;
		else
			return false;
	}
	public void setUnitName(String Input) {
		if(!DemoMode&&Client[CurrentUnit]!=null)
			Client[CurrentUnit].setName(Input);
	}
	public String getUnitName() {
		return getName(CurrentUnit);
	}
	/**
	 * Demo mode answers even for empty slots, while the getters below return an empty string in
	 * demo mode.
	 */
	public String getName(int pos) {
		if(DemoMode)
			return "DemoUnit";
		if(Client[pos]!=null)
			return Client[pos].getName();
		else
			return "";
	}
	public String getUnitModel() {
		if(!DemoMode&&Client[CurrentUnit]!=null)
			return Client[CurrentUnit].getModel();
		else
			return "";
	}
	
	public String getUnitFirmware() {
		if(!DemoMode&&Client[CurrentUnit]!=null)
			return Client[CurrentUnit].getFirmware();
		else
			return "";
	}

	public String getUnitIP() {
		if (!DemoMode&&Client[CurrentUnit]!=null)
			return Client[CurrentUnit].getIP();
		else
			return "";
	}

	public int getTotal() {
		if(DemoMode)
			return 1;
		return UnitCount;
	}
	 
	/**
	 * Resets the table but not LastSelectedUnitID, so the last selection survives a rescan.
	 */
	public void clear() { 
		for(int i=0;i<MAXUnit;i++)
			Client[i]=null;
		UnitCount = 0;
		CurrentUnit = 0;
		DemoMode = false;
	}

	//updates list, assigns color, ratio, scale, shake lock and scroll data to units or stores them in the db
	public boolean UpdateDBList(boolean GetData) {
		//open file
		FileOutputStream fos = null;
		// GetData true copies stored settings into matching units; false writes the units' current
		// settings. Either way the result is built in mtvdb.tmp and then copied over mtvdb.
		FileInputStream fis = null;
		// Marks which table slots already matched a record, so a second record for the same ID is
		// dropped and unmatched units are appended at the end.
		boolean Unit_in_List[] = new boolean[MAXUnit];
		boolean UnitRepeat;
		boolean newFile = false;
		try {
			// A missing file leaves newFile set and fis null, which skips the merge and starts a
			// fresh tmp file below.
			fis = openFileInput("mtvdb");
		} catch (IOException e) {
			newFile = true;
		}
		

		//check if there is existing file contents match
		if(!newFile||fis!=null) {
		try {
			//open tmp file
			fos = openFileOutput("mtvdb.tmp", Context.MODE_PRIVATE);
			//first entry is the last selected unit, written even when the db is empty
			if(fis.read(TmpCPUID)== CPUID_SIZE) {
				// When loading, the stored header replaces the in-memory last selection; when
				// saving, the in-memory one is written instead.
				if(GetData)
					System.arraycopy(TmpCPUID,0, LastSelectedUnitID,0, CPUID_SIZE);
			}
			fos.write(LastSelectedUnitID);
			// Reads 32-byte entries until a short read. A record whose ID matches no unit is still
			// copied to tmp unchanged, so settings of units not seen this time are kept.
			while(fis.read(TmpCPUID)== CPUID_SIZE && fis.read(buffersetting)== dbBUFFER_SIZE) {
						UnitRepeat =false;
					int TmpSize;
					for(int ii=0;ii<UnitCount;ii++) {
						if(Arrays.equals(Client[ii].CPUID, TmpCPUID)) {
							if(Unit_in_List[ii]) {
								UnitRepeat = true;
								// Setting ii to UnitCount ends the search after the first match.
								ii = UnitCount;
							} else {
								if(GetData) { // get values from db
									// Bytes 0 to 3 hold the ratio's float bits little-endian; e.g.
									// 1.0f is 0x3F800000, stored as 00 00 80 3F.
									TmpSize = buffersetting[0] & 0xff;
									TmpSize += (buffersetting[1] & 0xff)<<8;
									TmpSize += (buffersetting[2] & 0xff)<<16;
									TmpSize += (buffersetting[3] & 0xff)<<24;
									Client[ii].Curratio = Float.intBitsToFloat(TmpSize);
									Client[ii].RemoteColor = buffersetting[4];
									// The lock flags are stored inverted, so 0 means the lock is
									// on, matching the writer below.
									Client[ii].NoScale = buffersetting[5]==0;
									Client[ii].ShakeLock = buffersetting[6]==0;
									// Bytes 7 to 10 hold the scroll position little-endian; 300 is
									// stored as 2C 01 00 00.
									TmpSize = (buffersetting[7] & 0xff);
									TmpSize += (buffersetting[8] & 0xff)<<8;
									TmpSize += (buffersetting[9] & 0xff)<<16;
									TmpSize += (buffersetting[10] & 0xff)<<24;
									Client[ii].Scrollpos = TmpSize;
									Unit_in_List[ii] = true;
									ii = UnitCount;
								} else {										//update db
									//write color, ratio, locks, scroll and ip address
									TmpSize = Float.floatToIntBits(Client[ii].Curratio);
									 // Overwrites the read record in place with current values, so
									 // the write after the loop saves them instead of the old
									 // ones.
									 buffersetting[0] = (byte)TmpSize;
									 buffersetting[1] = (byte)(TmpSize >> 8);
									 buffersetting[2] = (byte)(TmpSize >> 16);
									 buffersetting[3] = (byte)(TmpSize >> 24);
									 buffersetting[4] = Client[ii].RemoteColor;
									 buffersetting[5] = (byte)((Client[ii].NoScale)?0:1);
									 buffersetting[6] = (byte)((Client[ii].ShakeLock)?0:1);
									 
									 TmpSize = Client[ii].Scrollpos;
									 buffersetting[7] = (byte)TmpSize;
									 buffersetting[8] = (byte)(TmpSize >> 8);
									 buffersetting[9] = (byte)(TmpSize >> 16);
									 buffersetting[10] = (byte)(TmpSize >> 24);
									byte[] NewIP = Client[ii].ClientAddr.getAddress();
									// Bytes 11 to 14 take the first four bytes of the unit's
									// address.
									System.arraycopy(NewIP, 0, buffersetting, 11, 4);
									Unit_in_List[ii] = true;
									ii = UnitCount;
								}
							}
						}
					}
					// In load mode buffersetting is unchanged here, so the stored record is
					// written back as it was read.
					if(!UnitRepeat) {
						fos.write(TmpCPUID);
						fos.write(buffersetting);
					}
			}
			
			fis.close();
		} catch (IOException e) { }
	}
	//now add unfound units to db
	try {
		// With no existing file, the tmp file is started here with the current last selection as
		// its header.
		if((newFile)||(fos==null)) {
				fos = openFileOutput("mtvdb.tmp", Context.MODE_PRIVATE);
				System.arraycopy(LastSelectedUnitID, 0, TmpCPUID, 0, CPUID_SIZE);
				fos.write(TmpCPUID);
			}

		for(int i=0;i<UnitCount;i++) {
		 // Units without a record get one in the same layout as the update branch.
		 if(!Unit_in_List[i]) {
			//write color, ratio, locks, scroll and ip address
			int TmpSize = Float.floatToIntBits(Client[i].Curratio);
			buffersetting[0] = (byte)TmpSize;
			buffersetting[1] = (byte)(TmpSize >> 8);
			buffersetting[2] = (byte)(TmpSize >> 16);
			buffersetting[3] = (byte)(TmpSize >> 24);
			buffersetting[4] = Client[i].RemoteColor;
			buffersetting[5] = (byte)((Client[i].NoScale)?0:1);
			buffersetting[6] = (byte)((Client[i].ShakeLock)?0:1);
			 
			TmpSize = Client[i].Scrollpos;
			buffersetting[7] = (byte)TmpSize;
			buffersetting[8] = (byte)(TmpSize >> 8);
			buffersetting[9] = (byte)(TmpSize >> 16);
			buffersetting[10] = (byte)(TmpSize >> 24);
			byte[] NewIP = Client[i].ClientAddr.getAddress();
			System.arraycopy(NewIP, 0, buffersetting, 11, 4);

			fos.write(Client[i].CPUID);
			fos.write(buffersetting);
		 }
		}
	} catch (IOException e) { }
	//close tmp file
	try {
		fos.close();
	} catch (IOException e) { }

	//copy tmp file to db file
	try {
	//open db file
		fos = openFileOutput("mtvdb", Context.MODE_PRIVATE);  		
	//open tmp file
		fis = openFileInput("mtvdb.tmp");
	//copy last selected unit to db file
	if(fis.read(TmpCPUID)==CPUID_SIZE)
		fos.write(TmpCPUID);
	//copy remaining to db file
	while(fis.read(TmpCPUID)==CPUID_SIZE && fis.read(buffersetting)==dbBUFFER_SIZE) {
			// Only whole 32-byte entries are copied, so a trailing partial entry in tmp is
			// dropped.
			fos.write(TmpCPUID);
			fos.write(buffersetting);
	}
	//close tmp file
	fis.close();
	fos.close();
	} catch (IOException e) { }
	//close db file
	try {
		fos.close();
	} catch (IOException e) { }

	// IO errors are swallowed at each stage, so the result is true even when the file was not
	// written.
	return true;
	}
	
}
