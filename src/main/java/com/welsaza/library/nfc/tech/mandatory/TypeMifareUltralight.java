/*
 * Wraps the MIFARE Ultralight handle held by the Nfc base class for raw transceive, four-page
 * reads and single-page writes, each run between connect and close under one static spin lock.
 * Failures are not thrown to the caller. They are turned into mResponseFlags: FLAG_EXCEPTION when
 * the message contains "Transceive failed", FLAG_DISAPPEAR otherwise. isTagAlive and
 * isSendCompleted then read that flag. checkDataReceive sets the flag from a reply's first byte,
 * and onNewIntent or cleanFlags resets it before the next tag or command.
 */
package com.welsaza.library.nfc.tech.mandatory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.nfc.tech.Registers;
import com.google.common.base.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TypeMifareUltralight extends Nfc{

	/**
	 * Static lock shared by all instances of this class only; it spins without sleeping, and the
	 * check and set are one atomic step.
	 */
	private static final AtomicBoolean mCriticalState = new AtomicBoolean(false);
	
	/**
	 * Applied only when connect opens a new link, so changing it has no effect on a link that
	 * multi-transceive mode keeps open.
	 */
	private int mTimeout = 500;
	
	/**
	 * When true, single-frame nfcTransceive and readPage leave the link open. The multi-frame
	 * nfcTransceive and writePage close it either way.
	 */
	private boolean mMultiTransceive = false;
	/**
	 * Static, so it is shared by every instance. When set, the next checkDataReceive stores
	 * FLAG_UNKNOWN instead of a reply byte and clears it again.
	 */
	protected static boolean mE2Response = false;
	protected byte mResponseFlags = Registers.FLAG_CLEAN;
	
	public TypeMifareUltralight(Activity activity) {
		super(activity);
	}
	public TypeMifareUltralight(Context context) {
		super(context);
	}
	
	@Override
	public boolean onNewIntent(Activity activity, Intent intent){
		// Clearing first drops a tag-lost or exception flag from the previous tag, which would
		// otherwise make isTagAlive report the new tag as dead.
		mResponseFlags = Registers.FLAG_CLEAN;
		super.onNewIntent(activity, intent);
		// True only when every bit of TAG_MIFARE_ULTRALIGHT is set in the detected technology
		// mask.
		return (mRFTechnology & TAG_MIFARE_ULTRALIGHT) == TAG_MIFARE_ULTRALIGHT;
	}
	
	public boolean isTagAlive() {
		boolean isConnected = true;
		
		try {
			// The result is discarded. The call only serves to land in the catch, and report not
			// alive, when the handle is null or throws.
			mMifareUltralight.isConnected();
			
			// A handle that still exists counts as dead after a failure flag, until cleanFlags or
			// onNewIntent resets it.
			if(mResponseFlags == Registers.FLAG_EXCEPTION || mResponseFlags == Registers.FLAG_DISAPPEAR)
				isConnected = false;
			
		}catch(Exception e) {
			isConnected = false;
		}
		
		return isConnected;
	}
	
	/**
	 *  MifareUltralight發送單筆資料的方法
	 * @param send_data 單筆資料
	 * @return
	 */
	public byte[] nfcTransceive(byte[] send_data){
		byte[] receive_data = null;
		
		// Busy-waits with no sleep until the other operation releases the lock.
		while(!mCriticalState.compareAndSet(false, true)){}
		
		try {
			connect();
			receive_data = mMifareUltralight.transceive(send_data);
			

			// Keeping the link open lets the next call skip connect's reconnect and timeout setup.
			if(!isMultiTransceive())
				close();
		} catch (Exception e) {
			if(e.getMessage() != null){
				SICLog.e("MifareUltralight$nfcTransceive", e.getMessage());
				if(e.getMessage().contains("Transceive failed"))
					mResponseFlags = Registers.FLAG_EXCEPTION;
				else
					mResponseFlags = Registers.FLAG_DISAPPEAR;
			}
			else
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			// Close errors are swallowed so that the lock release below always runs.
			try { close(); } catch (Exception x) {}
		}
		
		mCriticalState.set(false);
		return receive_data;
	}
	/**
	 *  MifareUltralight發送多筆資料的方法
	 * @param multi_data 多筆資料
	 * @return 多筆回傳的資料
	 */
	public byte[][] nfcTransceive(byte[]... multi_data) {
		int index = 0;
		
		while(!mCriticalState.compareAndSet(false, true)){}
		
		byte[][] receive_data = new byte[multi_data.length][];
		
		try {
			connect();
			
			for (byte[] message : multi_data) {
				// If a frame fails, the later slots stay null and the catch closes the link.
				receive_data[index++] = mMifareUltralight.transceive(message);
			}

			// Closes even in multi-transceive mode, unlike the single-frame overload.
			close();
		} catch (Exception e) {
			if(e.getMessage() != null){
				SICLog.e("MifareUltralight$nfcTransceive", e.getMessage());
				if(e.getMessage().contains("Transceive failed"))
					mResponseFlags = Registers.FLAG_EXCEPTION;
				else
					mResponseFlags = Registers.FLAG_DISAPPEAR;
			}
			else
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			try { close(); } catch (Exception x) {}
		}
		
		mCriticalState.set(false);
		return receive_data;
	}
	
	public byte[] readPage(int pageOffset){
		byte[] receive_data = null;
		
		while(!mCriticalState.compareAndSet(false, true)){}
		
		try {
			connect();
			// readPages returns 16 bytes, four consecutive pages, starting at pageOffset.
			receive_data = mMifareUltralight.readPages(pageOffset);

			if(!isMultiTransceive())
				close();
		} catch (Exception e) {
			if(e.getMessage() != null){
				SICLog.e("MifareUltralight$readPage", e.getMessage());
				if(e.getMessage().contains("Transceive failed"))
					mResponseFlags = Registers.FLAG_EXCEPTION;
				else
					mResponseFlags = Registers.FLAG_DISAPPEAR;
			}
			else
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			try { close(); } catch (Exception x) {}
		}
		
		mCriticalState.set(false);
		return receive_data;
	}
	
	public boolean writePage(int pageOffset, byte[] data){
		boolean success = true;
		
		while(!mCriticalState.compareAndSet(false, true)){}
		
		try {
			connect();
			mMifareUltralight.writePage(pageOffset, data);
			close();
		} catch (Exception e) {
			if(e.getMessage() != null){
				SICLog.e("MifareUltralight$writePage", e.getMessage());
				if(e.getMessage().contains("Transceive failed"))
					mResponseFlags = Registers.FLAG_EXCEPTION;
				else
					mResponseFlags = Registers.FLAG_DISAPPEAR;
			}
			else
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			// False only when an exception occurred. The response flag then tells which kind of
			// failure it was.
			success = false;
			try { close(); } catch (Exception x) {}
		}
		
		mCriticalState.set(false);
		return success;
	}
	
	public void connect() throws IOException, NullPointerException {
		try {
			// Connects and sets the timeout only when the link is not already open.
			if(!mMifareUltralight.isConnected()) {
				mMifareUltralight.connect();
				mMifareUltralight.setTimeout(mTimeout);
			}
			
		}catch(IOException e) {
			// The rethrown exception has no message. Callers therefore take the null-message
			// branch: a failed connect sets FLAG_DISAPPEAR, never FLAG_EXCEPTION.
			throw new IOException();
			
		}catch(NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	public void close() throws IOException, NullPointerException {
		try {
			if(mMifareUltralight.isConnected()){
				mMifareUltralight.close();
			}
			
		}catch(IOException e) {
			throw new IOException();
		}catch(NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	/**
	 * True while any operation holds the lock. This is only a snapshot, since the lock may change
	 * right after.
	 */
	protected boolean checkCriticalState(){
		return mCriticalState.get();
	}
	
	protected void checkDataReceive(byte[] buffer) {
		try{
			// A null reply skips to the catch and leaves the flag as it was.
			Preconditions.checkNotNull(buffer);
			if(mE2Response){
				mResponseFlags = Registers.FLAG_UNKNOWN;
				mE2Response = false;
			}else{
				if(buffer.length != 0){
					// A reply such as {0x0A, ...} stores 0x0A, which getFlagString describes as
					// ACK.
					mResponseFlags = buffer[0];
					SICLog.i("MifareUltralight$nfcCommunicate", "Receive ("+buffer.length+") : " + Tools.parseByteArrayToHexString(buffer));
				}else {
					mResponseFlags = Registers.FLAG_DISAPPEAR;
				}
			}
		}catch(NullPointerException e) {
			if(mResponseFlags == Registers.FLAG_BROADCOM) 
				SICLog.e("MifareUltralight$checkDataReceive", "Please change 4310chip to Rev C.");
			else
				SICLog.e("MifareUltralight$checkDataReceive", "Data receive is null pointer exception.");
		}
		
		// Example: after cleanFlags, a null reply leaves the flag CLEAN, so it becomes
		// FLAG_EXCEPTION and isTagAlive then returns false.
		if(mResponseFlags == Registers.FLAG_CLEAN){
			mResponseFlags = Registers.FLAG_EXCEPTION;
		}
	}
	
	public void cleanFlags() {
		mResponseFlags = Registers.FLAG_CLEAN;
	}
	
	/**
	 * Check NFC sending data is success
	 * @return 目前傳送的狀況
	 */
	public boolean isSendCompleted(){
		// A NAK flag does not make isTagAlive false, so it is checked here separately.
		return mResponseFlags != Registers.FLAG_NFC_NAK && isTagAlive();
	}
	
	/**
	 * Set timeout sending data
	 * @param time 接收新的時間
	 */
	public void setTimeout(int time){
		mTimeout = time;
	}
	
	/**
	 * 呼叫取得最大傳輸資料長度
	 */
	public int getMaxTransceiveLength(){
		return mMifareUltralight.getMaxTransceiveLength();
	}
	/**
	 * 呼叫取得NFC Timeout的時間
	 */
	public int getTimeout(){
		return mTimeout;
	}
	/**
	 * 取得NFC Mode為多重傳輸或是單一傳輸
	 */
	public boolean isMultiTransceive(){
		return mMultiTransceive;
	}
	/**
	 * 開/關 多重傳輸
	 */
	public void setMultiTransceive(boolean multiTransceive){
		mMultiTransceive = multiTransceive;
	}
	/**
	 * 取得最後一次接收收到ACK, NAK, or Timeout 的byte字節
	 */
	public byte getResponseFlags(){
		return mResponseFlags;
	}
	/**
	 * 得到旗標的簡短名稱
	 * @param flag
	 * @return
	 */
	public static String getShortFlag(int flag){
		String flag_str;
		
		// Callers passing the byte from getResponseFlags get it sign-extended. All listed cases
		// are below 0x80, so they still match.
		switch(flag){
		case 0x7B:
			flag_str = "Broadcom (Rev. A)";
			break;
		case 0x7C:
			flag_str = "CLEAN";
			break;
		case 0x7D:
			flag_str = "Tag lost";
			break;
		case 0x7E:
			flag_str = "Exception";
			break;
		case 0x0A:
			flag_str = "NFC ACK";
			break;
		case 0x0F:
			flag_str = "NFC NAK";
			break;
		default:
			flag_str = " - ";
			break;
		}
		
		return flag_str;
	}
	
	/**
	 * 得到旗標的說明文字
	 */
	public static String getFlagString(int flag){
		String flag_str;
		
		switch(flag){
		case 0x7B:
			flag_str = "This smart phone use broadcom chip. (Programmable)";
			break;
		case 0x7C:
			flag_str = "Empty flag. (Programmable)";
			break;
		case 0x7D:
			flag_str = "Tag was lost flag. (Programmable)";
			break;
		case 0x7E:
			flag_str = "The transceiver has some problem. (Programmable)";
			break;
		case 0x7F:
			flag_str = "4 bit response was ACK or NAK flag. (Programmable)";
			break;
		case 0x0A:
			flag_str = "Positive acknowledge indicate operation is successful. (ACK)";
			break;
		case 0x0F:
			flag_str = "Negative acknowledge indicate accessing address is out of range or accessed block is locked. " +
					" (NAK)";
			break;
		default:
			flag_str = "Unknown Flag";
			break;
		}
		
		return flag_str;
	}
}
