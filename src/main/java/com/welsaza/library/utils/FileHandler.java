/*
 * Constants shared by the library: storage paths under the external storage directory, size
 * limits, and a FileType table of type names and numeric codes.
 */
package com.welsaza.library.utils;

import android.os.Environment;

public interface FileHandler {
	/**
	 * Computed once when the interface is loaded; the log and tmp folders and their files sit
	 * inside it.
	 */
	String DEFAULT_WORK_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SIC/";
	String DEFAULT_MEDIA_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
	String DEFAULT_LOG_FOLDER = DEFAULT_WORK_FOLDER + "log/";
	String DEFAULT_TMP_FOLDER = DEFAULT_WORK_FOLDER + "tmp/";
	String DEFAULT_LOG_FILE_PATH = DEFAULT_LOG_FOLDER + "log.txt";
	String DEFAULT_TMP_FILE_PATH = DEFAULT_TMP_FOLDER + "sic_tmp";
	
	int DIALOG_LOAD_FILE = 1000;

	int MAX_SIZE_PACKET = 64;
	int MAX_SIZE_PAYLOAD = 63;
	int MAX_SIZE_DATA_BL = 60;
	
	/**
	 * Codes group by their high hex digit: 0x1_ for images, 0x2_ for text and 0x3_ for audio, with
	 * 0 for unknown; hex is 0x2F and s19 is 0x2E.
	 */
	public enum FileType {
		// 0x10
		Image("IMAGE", 16),
			raw("raw", 16),
			jpg("jpg", 17),
			jpeg("jpeg", 17),
			png("png", 18),
			bmp("bmp", 19),
			gif("gif", 20),
			tiff("tiff", 21),
			ico("ico", 22),
		// 0x20
		Text("TEXT", 32),
			no_ext("", 32),
			txt("txt", 33),
			doc("doc", 34),
			docx("docx", 35),
				hex("hex", 47),
				s19("s19", 46),
		// 0x30
		Audio("AUDIO", 48),
			wav("wav", 48),
			mp3("mp3", 49),
			wma("wma", 50),
			ogg("ogg", 51),
			ac3("ac3", 52),
			aac("aac", 53),
		// Unknown
		Unknown("UNKNOWN", 0);
		
		private final int code;
		private final String type;
		
		private FileType(String type, int code){
			this.type = type;
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		public String getType() {
			return type;
		}
	}
}
