/*
 * Holds the identity of one networked unit, parsed from a UDP reply packet, plus public display
 * settings that other code reads and writes directly. The packet constructor checks the header and
 * slices fixed-width fields out of the payload. The getters then format those fields for display,
 * and getName falls back to the model string when the device name is empty.
 */
package com.drataro.mtvctrl;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class UnitObj {
	//////// class variables ////////////
	private final static int FWNAME_LEN = 20;
	private final static int HWMODELID_LEN = 16;
	private final static int DEVICENAME_LEN = 32;
	/**
	 * Offset of the first payload field; the header bytes before it include bytes 7 to 10, which
	 * the packet constructor checks.
	 */
	private final static int CONTENT_START = 11;
	private final static int CPUID_SIZE = 16;
	
	//////// public class fields ////////////
	public InetAddress ClientAddr;
	public final byte[] CPUID = new byte[CPUID_SIZE];
	
	
	//////// private class fields ///////////	
	private String HWModelID = null;
	private String Device_Name = null;
	private String FW_Name = null;
	private int FW_Date = 0;
	
	
	public float Curratio = 0.0f;    // default = 0.0 
	public int Scrollpos = 0;        // default = 0
	public byte RemoteColor = 0;	 // default = 0;
	public boolean ShakeLock = false; // default = false
	public boolean NoScale = false;   // default = false

		
	///////// constructor //////////////
	UnitObj(){
		HWModelID = null;
		Device_Name = null;
		FW_Name = null;
		CPUID[0] = 0;
		FW_Date = 0;
	}
	
	UnitObj(DatagramPacket in){
		ClientAddr = in.getAddress();
		byte[] Buffer = in.getData();
		// End of the fixed layout: 11 + 16 + 32 + 20 + 2 + 16 = 97 bytes, so shorter packets are
		// rejected.
		final int contentEnd = CONTENT_START + HWMODELID_LEN + DEVICENAME_LEN + FWNAME_LEN + 2 + CPUID_SIZE;
		
		// Rejects the packet unless it is long enough and bytes 7-8 and 9-10, each read as low
		// byte plus high byte, equal the expected fixed values; a rejected object keeps null
		// strings and a zero first CPUID byte.
		if (in.getLength() < contentEnd || Buffer.length < contentEnd
			|| (Buffer[7] + (Buffer[8] << 8)) != 0x1004
			|| (Buffer[9] + (Buffer[10] << 8)) != 90){
			HWModelID = null;
			Device_Name = null;
			FW_Name = null;			
			CPUID[0] = 0;
			FW_Date = 0;
			return;
		}
		HWModelID = new String(Buffer, CONTENT_START, HWMODELID_LEN);
		Device_Name = new String(Buffer, CONTENT_START + HWMODELID_LEN, DEVICENAME_LEN);
		FW_Name =  new String(Buffer, CONTENT_START + HWMODELID_LEN + DEVICENAME_LEN, FWNAME_LEN);
		// two-byte little-endian firmware date follows the firmware name
		FW_Date = (Buffer[CONTENT_START + HWMODELID_LEN + DEVICENAME_LEN + FWNAME_LEN] & 0xff)+((Buffer[CONTENT_START + HWMODELID_LEN + DEVICENAME_LEN + FWNAME_LEN + 1] & 0xff) << 8);						
		System.arraycopy(Buffer, CONTENT_START + HWMODELID_LEN + DEVICENAME_LEN + FWNAME_LEN + 2, CPUID, 0, CPUID_SIZE);
		
		
		
		// The fixed-width fields are NUL-padded, so each string is cut at its first NUL character.
		for(int i = 0; i < HWModelID.length(); i++){
			if (HWModelID.charAt(i) == 0){
				HWModelID = HWModelID.substring(0, i);
				break;
			}
		}
		for(int i = 0; i < Device_Name.length(); i++){
			if (Device_Name.charAt(i) == 0){
				Device_Name = Device_Name.substring(0, i);
				break;
			}
		}
		for(int i = 0; i < FW_Name.length(); i++){
			if (FW_Name.charAt(i) == 0){
				FW_Name = FW_Name.substring(0, i);
				break;
			}
		}
		
	}
	
	public void setName(String InputName){
		Device_Name = InputName;		
	}
	
	public String getName(){
		if(Device_Name.length() == 0)
			return String.format("%s", HWModelID);
		else
			return String.format("%s", Device_Name);					
	}
	
	public String getFirmware(){
		// Reads FW_Date as days counted from 2007 in years of 12 months of 31 days: 400 gives year
		// 2007+400/31/12=2008, month 12%12+1=1 and day 400%31+1=29.
		return String.format("%s (%d-%d-%d)", FW_Name, 2007 + FW_Date /31/12, FW_Date /31 % 12 + 1, FW_Date % 31 + 1);		
	}
	
	public String getModel(){
		return String.format("%s", HWModelID);
	}
	
	public String getIP(){
		return String.format("%s", ClientAddr.getHostAddress());		
	}
	
	public InetAddress getAddress(){
		return ClientAddr;
	}
}
