package com.welsaza.library.nfc.tech.mandatory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.nfc.tech.Registers;
import com.welsaza.library.nfc.tech.Commands;
import com.google.common.base.Preconditions;
import com.welsaza.library.utils.SICLog;
import com.welsaza.library.utils.Tools;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the NfcA handle from Nfc with the response-flag state below; every transfer records its
 * outcome in mResponseFlags instead of throwing.
 */
public class TypeA extends Nfc {
	
	/**
	 * Static busy-wait locks shared by all TypeA instances: mCriticalState guards a single
	 * connect/transceive/close cycle, mLongTermCriticalState guards a whole nfcCommunicate call,
	 * which itself takes mCriticalState inside. Each is checked and set in one atomic step, so only
	 * one thread takes it, and a spinning thread sees the release.
	 */
	private static final AtomicBoolean mCriticalState = new AtomicBoolean(false);
	private static final AtomicBoolean mLongTermCriticalState = new AtomicBoolean(false);
	
	protected static boolean mE2Response = false;
	
	private int mTimeout = 500;
	
	private static byte[][] mRawTransmission;
	private static byte[][] mRawReceive;
	
	private boolean mMultiTransceive = false;
	
	/**
	 * Starts at 0x7C ("CLEAN"); isTagAlive treats 0x7D and 0x7E as a lost link, and
	 * isSendCompleted treats 0x0F as failure.
	 */
	protected byte mResponseFlags = Registers.FLAG_CLEAN;
	
	public TypeA(Activity activity) {
		super(activity);
	}
	public TypeA(Context context) {
		super(context);
	}
	
	@Override
	public boolean onNewIntent(Activity activity, Intent intent){
		// Resets the flag before the base class handles the new tag so an error from the previous
		// tag does not block the new one.
		mResponseFlags = Registers.FLAG_CLEAN;
		super.onNewIntent(activity, intent);
		return (mRFTechnology & TAG_NFC_A) == TAG_NFC_A;
	}
	
	public boolean isTagAlive() {
		boolean isConnected = true;
		
		try {
			// Called only so that a null mNfcA throws and is reported as not alive; the returned
			// connection state is ignored.
			mNfcA.isConnected();
			if(mResponseFlags == Registers.FLAG_EXCEPTION || mResponseFlags == Registers.FLAG_DISAPPEAR)
				isConnected = false;
		}catch(Exception e) {
			isConnected = false;
		}
		
		return isConnected;
	}
	
	public void requestTag() {
		new Thread(
				new Runnable() {
					public void run() {
						// Sets the timeout before connect() applies it; it affects only a connect
						// made while the link is closed, and it stays 100 for later calls.
						setTimeout(100);
						// Runs on a new thread because the transfer blocks; the reply is
						// discarded, so only the flag side effect remains.
						nfcTransceive(new byte[]{(byte) 0xB0});
					}
				}
		).start();
	}
	
	/**
	 * 提供其他叫用方便取得其他參數或狀態的控制
	 * @param data 要發送的資料
	 * @return recv 回傳的資料
	 * @exception IOException
	 */
	public byte[] transceive(byte[] data) throws IOException {
		return mNfcA.transceive(data);
	}
	
	/**
	 * 實作NFC發送多筆資料的方法
	 * @param multi_data 多筆的NFC資料
	 * @return byte[][] 回傳NFC的資料
	 */
	public byte[][] nfcTransceive(byte[]... multi_data) {
		int index = 0;
		mRawTransmission = multi_data;
		// The static raw buffers are overwritten by each call from any instance, so they hold only
		// the latest transfer.
		mRawReceive = new byte[multi_data.length][1];
		
		// Spins with no sleep until the other transfer releases the lock.
		while(!mCriticalState.compareAndSet(false, true)){}
		
		byte[][] receive_data = new byte[multi_data.length][];
		
		try {
			connect();
			
			// On an exception the remaining slots stay null and the link is closed below.
			for (byte[] message : multi_data) {
				receive_data[index++] = mNfcA.transceive(message);
			}

			close();
		} catch (Exception e) {
			if(e.getMessage() != null){
				SICLog.e("TypeA$nfcTransceive", e.getMessage());
				// Maps the exception text to a flag: a message containing "Transceive failed"
				// gives 0x7E, any other message or none gives 0x7D, and either value makes
				// isTagAlive false until cleanFlags or a new intent.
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
	
	/**
	 * 實作NFC發送單筆資料的方法
	 * @param send_data 單筆的NFC資料
	 * @return byte[] 回傳NFC的資料
	 */
	public byte[] nfcTransceive(byte[] send_data){
		// Taken before the static buffers are filled, so no other call changes them until this
		// one has its reply.
		while(!mCriticalState.compareAndSet(false, true)){}
		
		mRawTransmission = new byte[1][0];
		mRawTransmission[0]  = send_data;
		mRawReceive = new byte[1][0];
		mRawReceive[0] = null;
		
		try {
			connect();
			mRawReceive[0] = mNfcA.transceive(mRawTransmission[0]);
			// In multi-transceive mode the connection stays open so the following single sends
			// skip connect; the multi-frame overload always closes.
			if(!isMultiTransceive())
				close();
		} catch (Exception e) {
			if(e.getMessage() != null){
				SICLog.e("TypeA$nfcTransceive", e.getMessage());
				if(e.getMessage().contains("Transceive failed"))
					mResponseFlags = Registers.FLAG_EXCEPTION;
				else
					mResponseFlags = Registers.FLAG_DISAPPEAR;
			}
			else
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			try { close(); } catch (Exception x) {}
		}
		
		byte[] receive_data = mRawReceive[0];
		mCriticalState.set(false);
		return receive_data;
	}
	
	public void connect() throws IOException, NullPointerException {
		try {
			if(!mNfcA.isConnected()) {
				mNfcA.connect();
				// The timeout is applied only when a new connection opens, so setTimeout has no
				// effect on a link that is already open.
				mNfcA.setTimeout(mTimeout);
			}
			
		}catch(IOException e) {
			// Rethrows without the cause or message, so callers that map messages to flags always
			// get 0x7D from here.
			throw new IOException();
			
		}catch(NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	public void close() throws IOException, NullPointerException {
		try {
			if(mNfcA.isConnected()){
				mNfcA.close();
			}
			
		}catch(IOException e) {
			throw new IOException();
		}catch(NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	/**
	 * 實作NFC發送資料的方法
	 * @param command 發送的指令
	 * @param data 發送NFC的資料
	 * @return recv 回傳的資料
	 */
	public byte[] nfcCommunicate(CommandsHandler command, byte[] data) {
		byte[] receive = null;
		
		// Built before the lock, so a command that throws on its data leaves the lock free.
		byte[] buffer = command.getBuffer(data);
		
		// Taken before the tag check, and released on every path below, so a failed command does
		// not leave later calls spinning.
		while(!mLongTermCriticalState.compareAndSet(false, true)){}
		
		if(!isTagAlive()){
			SICLog.e("TypeA$nfcCommunicate", "Block data transmission");
			mLongTermCriticalState.set(false);
		}else{
			if(buffer != null){
				// Clears the flag only after isTagAlive passed, so a tag-lost state still blocks
				// this call.
				cleanFlags();
				mE2Response = false;
				SICLog.i("TypeA$nfcCommunicate", "Buffer ("+buffer.length+") : " + Tools.parseByteArrayToHexString(buffer));
				try{
					if(command.equals(Commands.ANTICOLLISION)){
						byte[] buffer_lv1,buffer_lv2;
						buffer_lv1 = Commands.ANTICOLLISION_LEVEL1.getBuffer(null);
						buffer_lv2 = Commands.ANTICOLLISION_LEVEL2.getBuffer(null);
				
						// The given command buffer is not sent; the two level frames go in one
						// connection and only the second reply is returned.
						receive = nfcTransceive(buffer_lv1, buffer_lv2)[1];
					}else if(command.equals(Commands.SELECTED)){
						byte[] buffer_lv1,buffer_lv2;
						buffer_lv1 = Commands.SELECTED_LEVEL1.getBuffer(data);
						buffer_lv2 = Commands.SELECTED_LEVEL2.getBuffer(Arrays.copyOfRange(data, 4, data.length));
				
						receive = nfcTransceive(buffer_lv1, buffer_lv2)[1];
					}else if(command.equals(Commands.COMPATIBILITY_WRITE_EEPROM)){
						mE2Response = true;
						byte[] buffer_address, buffer_data;
						buffer_address = Commands.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(data);
						// Shifts a copy of data left by one byte, leaving the caller's array as it
						// was. With {A, D1, D2} the address frame uses the original array and the
						// data frame sees {D1, D2, D2}.
						data = data.clone();
						System.arraycopy(data, 1, data, 0, data.length - 1);
						
						buffer_data = Commands.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(data);
				
						receive = nfcTransceive(buffer_address, buffer_data)[1];
					}else if(command.equals(Commands.WRITE_EEPROM)){
						mE2Response = true;
						receive = nfcTransceive(buffer);
					}else if(command.equals(Commands.READ_EEPROM)){
						mE2Response = true;
						receive = nfcTransceive(buffer);
					}else{
						receive = nfcTransceive(buffer);
					}
					
					// For EEPROM commands mE2Response is true, so the flag becomes 0x7F whatever
					// the reply holds.
					checkDataReceive(receive);
		
				}catch(Exception e){
					// Any exception here, such as too short data, is reported as tag lost.
					mResponseFlags = Registers.FLAG_DISAPPEAR;
					SICLog.e("TypeA$nfcCommunicate", "NFC communicate exception.");
				}
			}else {
				SICLog.i("TypeA$nfcCommunicate", "Please check data input.");
			}
			mLongTermCriticalState.set(false);
		}
		
		return receive;
	}
	/**
	 *  實作NFC發送多筆資料的方法
	 * @param command 發送的指令
	 * @param multi_data 多筆的NFC資料
	 * @return NFC回傳的資料
	 */
	public byte[][] nfcCommunicate(CommandsHandler command, byte[]... multi_data) {
		byte[][] receive = null;
		byte[][] buffer = new byte[multi_data.length][];
		int index = 0;
		
		// The tag check runs before the lock is taken, so a concurrent call can change the flag
		// between the check and the send.
		if(!isTagAlive()){
			SICLog.e("TypeA$nfcCommunicate", "Block data transmission");
		}else{
			if(buffer.length != 0) {
				for(byte[] data : multi_data){
					buffer[index] = command.getBuffer(data);
					// Logs the count of frames, not the length of this frame.
					SICLog.i("TypeA$nfcCommunicate", "Buffer ("+buffer.length+") : " + Tools.parseByteArrayToHexString(buffer[index]));
					index++;
				}
				
				// Taken after the frames are built, so a command that throws leaves the lock free.
				while(!mLongTermCriticalState.compareAndSet(false, true)){}
				
				cleanFlags();
				mE2Response = false;
				try{
					if(command.equals(Commands.ANTICOLLISION)){
						byte[] buffer_lv1,buffer_lv2;
						buffer_lv1 = Commands.ANTICOLLISION_LEVEL1.getBuffer(null);
						buffer_lv2 = Commands.ANTICOLLISION_LEVEL2.getBuffer(null);
				
						receive = nfcTransceive(buffer_lv1, buffer_lv2);
					}else if(command.equals(Commands.SELECTED)){
						byte[] buffer_lv1,buffer_lv2;
						buffer_lv1 = Commands.SELECTED_LEVEL1.getBuffer(multi_data[0]);
						buffer_lv2 = Commands.SELECTED_LEVEL2.getBuffer(multi_data[1]);
				
						receive = nfcTransceive(buffer_lv1, buffer_lv2);
					}else if(command.equals(Commands.COMPATIBILITY_WRITE_EEPROM)){
						mE2Response = true;
						byte[] buffer_address, buffer_data;
						buffer_address = Commands.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(multi_data[0]);
						// Needs at least two data arrays; with fewer the index exception is caught
						// and reported as 0x7D.
						buffer_data = Commands.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(multi_data[1]);
						receive = nfcTransceive(buffer_address, buffer_data);
					}else if(command.equals(Commands.WRITE_EEPROM)){
						mE2Response = true;
						receive = nfcTransceive(buffer);
					}else if(command.equals(Commands.READ_EEPROM)){
						mE2Response = true;
						receive = nfcTransceive(buffer);
					}else{
						receive = nfcTransceive(buffer);
					}
					// The varargs overload checks each reply in order, so the last reply's flag
					// wins.
					checkDataReceive(receive);
				}catch(Exception e){
					mResponseFlags = Registers.FLAG_DISAPPEAR;
					SICLog.e("TypeA$nfcCommunicate", "NFC communicate exception.");
				}
				mLongTermCriticalState.set(false);
			}else {
				SICLog.i("TypeA$nfcCommunicate", "Please check data input.");
				mLongTermCriticalState.set(false);
			}
		}
		
		return receive;
	}
	/**
	 * 實作NFC發送資料的方法，傳送未完成時拋出例外
	 * @param command
	 * @param data
	 * @return
	 * @throws TagLostException
	 */
	public byte[] nfcCommunicateWithException(CommandsHandler command, byte[] data) throws TagLostException {

		byte[] receive = nfcCommunicate(command, data);
		
		// Judges the result by the flag, so a NAK (0x0F), 0x7D or 0x7E after the call becomes
		// TagLostException; the reply is discarded.
		if(!isSendCompleted())
			throw new TagLostException();
		
		return receive;
	}
	
	/**
	 *  實作NFC發送多筆資料的方法，傳送未完成時拋出例外
	 * @param command
	 * @param multi_data
	 * @return
	 * @throws TagLostException
	 */
	public byte[][] nfcCommunicateWithException(CommandsHandler command, byte[]... multi_data) throws TagLostException {
		byte[][] receive = nfcCommunicate(command, multi_data);
		
		if(!isSendCompleted())
			throw new TagLostException();
		
		return receive;
	}
	
	protected boolean checkCriticalState(){
		return mCriticalState.get() | mLongTermCriticalState.get();
	}
	
	/**
	 * 檢查NFC接收的資料並更新回應旗標
	 * @param buffer
	 */
	protected void checkDataReceive(byte[] buffer) {
		try{
			Preconditions.checkNotNull(buffer);
			if(mE2Response){
				mResponseFlags = Registers.FLAG_UNKNOWN;
				mE2Response = false;
			}else{
				if(buffer.length != 0){
					// The first reply byte becomes the flag, so replies starting with 0x0A or 0x0F
					// read as ACK or NAK.
					mResponseFlags = buffer[0];
					SICLog.i("TypeA$nfcCommunicate", "Receive ("+buffer.length+") : " + Tools.parseByteArrayToHexString(buffer));
				}else {
					mResponseFlags = Registers.FLAG_DISAPPEAR;
				}
			}
		}catch(NullPointerException e) {
			// A null reply leaves the previous flag unchanged; the message only depends on whether
			// that flag was 0x7B.
			if(mResponseFlags == Registers.FLAG_BROADCOM) 
				SICLog.e("TypeA$checkDataReceive", "Please change 4310chip to Rev C.");
			else
				SICLog.e("TypeA$checkDataReceive", "Data receive is null pointer exception.");
		}
		
		// If nothing set a flag, an unchanged 0x7C counts as a transceiver problem.
		if(mResponseFlags == Registers.FLAG_CLEAN){
			mResponseFlags = Registers.FLAG_EXCEPTION;
		}
	}
	
	private void checkDataReceive(byte[]... buffer) {
		for (byte[] data : buffer) {
			checkDataReceive(data);
		}
	}
	
	public void cleanFlags() {
		mResponseFlags = Registers.FLAG_CLEAN;
	}
	
	/**
	 * Check NFC sending data is success
	 * @return
	 */
	public boolean isSendCompleted(){
		// A flag of 0x7F (EEPROM reply) or any unknown value counts as completed as long as the
		// tag is alive.
		return mResponseFlags != Registers.FLAG_NFC_NAK && isTagAlive();
	}
	
	/**
	 * Set timeout sending data
	 * @param time
	 */
	public void setTimeout(int time){
		mTimeout = time;
	}
	
	
	/**
	 * 取得硬體認識卡片
	 * @return atqa
	 */
	public byte[] getAtqa(){
		return mNfcA.getAtqa();
	}
	/**
	 * 呼叫取得最大傳輸資料長度
	 */
	public int getMaxTransceiveLength(){
		return mNfcA.getMaxTransceiveLength();
	}
	/**
	 * 呼叫取得sak
	 */
	public short getSak(){
		return mNfcA.getSak();
	}
	/**
	 * 呼叫取得NFC Timeout的時間
	 */
	public int getTimeout(){
		return mTimeout;
	}
	/**
	 * 取得NFC Mode為多重傳輸或是單一傳輸
	 * @return
	 */
	public boolean isMultiTransceive(){
		return mMultiTransceive;
	}
	/**
	 * 開/關 多重傳輸
	 * @param multiTransceive
	 */
	public void setMultiTransceive(boolean multiTransceive){
		mMultiTransceive = multiTransceive;
	}
	/**
	 * 取得最後一次接收收到ACK, NAK, or Timeout 的byte字節
	 * @return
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
	 * @param flag
	 * @return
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
