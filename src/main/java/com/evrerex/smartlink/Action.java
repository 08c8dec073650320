/*
 * Builds and parses the byte frames of a request/response link with a head unit, and tracks the
 * send state of each request. A frame is a 4-byte header (2-byte marker, sync byte, direction
 * byte), a command byte, a parameter byte, a data-length byte, up to 255 data bytes, an XOR
 * checksum byte and a 2-byte end marker. The instance keeps only the command, parameter, length
 * and data part, in one array. Outgoing frames are built with the constructors and addData, then
 * serialized by getBytes using the app-side header and end. Incoming bytes are tested with isBegin
 * and isEnd against the unit-side markers and decoded by setBytes, after which isResponse pairs
 * the decoded frame with the request whose expected response parameter it carries.
 */
package com.evrerex.smartlink;

public class Action {

	/**
	 * Frame markers: outgoing frames start with HEAD_APP, SYNC and DIR_UNIT and end with END_APP,
	 * while incoming frames are matched against HEAD_UNIT, SYNC, DIR_APP and END_UNIT.
	 */
	private static final int SYNC = 0xaa;
	private static final int HEAD_UNIT = 0x55aa;
	private static final int HEAD_APP = 0x5959;
	private static final int END_UNIT = 0x44bb;
	private static final int END_APP = 0x4848;
	private static final int DIR_UNIT = 0x81;
	private static final int DIR_APP = 0x18;

	/**
	 * Offsets into buffer, not into a full frame; in a frame they sit HEAD_LEN bytes later, so the
	 * length byte is at frame offset 4 + 2 = 6.
	 */
	private static final int CMD = 0;
	private static final int PARA = 1;
	private static final int LEN = 2;
	private static final int DATA = 3;

	/**
	 * Sizes of the header, the command/parameter/length block and the trailer (checksum plus
	 * 2-byte end marker), so a frame is 10 bytes plus its data.
	 */
	private static final int HEAD_LEN = 4;
	private static final int CMD_LEN = 3;
	private static final int END_LEN = 3;

	private static final int CHECKSUM = 5;

	public static final int MAX_DATA_LENGTH = 0xff;
	/**
	 * Data is capped at what the single length byte can count, so the largest frame is 4 + 3 + 255
	 * + 3 = 265 bytes.
	 */
	public static final int MAX_LENGTH = HEAD_LEN + CMD_LEN + MAX_DATA_LENGTH + END_LEN;

	/**
	 * Holds cmd, para, len and then the data, so it is length + 3 bytes long after a cmd/para
	 * constructor or a successful setBytes.
	 */
	private byte[] buffer = null;		// without header and end
	/**
	 * Count of data bytes, mirrored into buffer[LEN]; -1 means no frame yet or a failed setBytes,
	 * and ERROR_DATA (-2) marks a timed-out request, and the data readers return -1 or null for
	 * any negative value.
	 */
	private int length = -1;

	/**
	 * setBytes returns only ERROR_OK or ERROR_DATA.
	 */
	public static final int ERROR_OK = 0;
	public static final int ERROR_NOT_FOUND = -1;
	public static final int ERROR_DATA = -2;

	public static final int	STATUS_REQUEST = 0;
	public static final int STATUS_RESPONDED = 1;
	public static final int STATUS_TIMEOUT = 2;
	private int status = STATUS_REQUEST;

	/**
	 * Parameter value a reply must carry to match this request in isResponse; -1 until a cmd/para
	 * constructor sets it to para + 1 or response(int) overrides it.
	 */
	private int response = -1;
	private int timeout = -1;

	/**
	 * Allowed attempts as counted by retry(); a negative count means unlimited, and retry_no
	 * counts the calls made so far.
	 */
	private int retry_count = 3;
	private int retry_no = 0;

	private int delay = 0;
	private int send = 1;

	/**
	 * Leaves buffer null and length -1, so cmd(), para() and addData need a successful setBytes
	 * first.
	 */
	public Action() { }

	/**
	 * Starts a frame with no data; the default expected response is para + 1, e.g. GEN_STARTUP_REQ
	 * 0x01 expects GEN_STARTUP_RES 0x02, and retries default to 3.
	 */
	public Action(int cmd, int para) {
		buffer = new byte[CMD_LEN];

		buffer[CMD] = (byte)cmd;
		buffer[PARA] = (byte)para;
		buffer[LEN] = 0;

		length = 0;
		response = para + 1;
		timeout = -1;
		retry_count = 3;
	}

	public Action(int cmd, int para, int data) {
		this(cmd, para);
		addData(data);
	}

	public Action(int cmd, int para, byte[] data) {
		this(cmd, para);
		addData(data);
	}

	/**
	 * Copies the first len bytes of data, clipped so the frame holds at most 255 data bytes.
	 */
	public Action(int cmd, int para, byte[] data, int len) {
		this(cmd, para);
		addData(data, 0, len);
	}

	public Action response(int _response) {
		response = _response;
		return this;
	}

	public int response() {
		return response;
	}

	public Action timeout(int _timeout) {
		timeout = _timeout;
		return this;
	}

	public int timeout() {
		return timeout;
	}

	/**
	 * Setting STATUS_TIMEOUT overwrites the data length with ERROR_DATA, so dataLen() then returns
	 * -2 and every data accessor returns -1 or null; other statuses leave the data alone.
	 */
	public Action status(int _status) {
		status = _status;
		if (status == STATUS_TIMEOUT) length = ERROR_DATA;
		return this;
	}

	public int status() {
		return status;
	}

	public Action retry_count(int _retry_count) {
		this.retry_count = _retry_count;
		return this;
	}

	public int retry_count() {
		return retry_count;
	}

	/**
	 * Counts one attempt per call and reports whether another is allowed: with the default count
	 * of 3 the calls return true, true, then false, and a count of 0 or 1 makes the first call
	 * return false.
	 */
	public boolean retry() {
		if (retry_count < 0) return true;	// infinity
		retry_no++;
		if (retry_no >= retry_count) return false;	// last time

		return true;
	}

	public Action delay(int _delay) {
		delay = _delay;
		return this;
	}

	public int delay() {
		return delay;
	}

	public Action send(int _send) {
		send = _send;
		return this;
	}

	public int send() {
		return send;
	}

	/**
	 * Masks to 0..255 because Java bytes are signed, so a stored 0xa1 reads as 161 instead of -95.
	 */
	public int cmd() {
		return (int)buffer[CMD] & 0xff;
	}

	public int para() {
		return (int)buffer[PARA] & 0xff;
	}

	public int dataLen() {
		return length;
	}

	public int data() {
		return data(0);
	}

	/**
	 * Reads the data byte at pos as 0..255, skipping the 3 leading bytes of buffer; a pos at or
	 * past the data length gives -1.
	 */
	public int data(int pos) {
		return (pos < length) ? ((int)buffer[pos + DATA] & 0xff) : -1;
	}

	/**
	 * Returns a new array of exactly len bytes even when fewer are available: with 5 data bytes,
	 * pos 3 and len 4, two bytes are copied and the last two stay 0. Null when len is not positive
	 * or nothing can be copied.
	 */
	public byte[] data(int pos, int len) {
		if (len <= 0) return null;

		byte[] data = new byte[len];
		if (data(data, pos, len) < 0) return null;

		return data;
	}

	/**
	 * Copies into data from its offset 0 and returns the count; a negative len, or one running
	 * past the end, is cut to length - pos, e.g. length 10, pos 4, len -1 copies 6, and -1 is
	 * returned when nothing remains.
	 */
	public int data(byte[] data, int pos, int len) {
		if (len < 0 || pos + len > length) len = length - pos;
		if (len <= 0) return -1;

		HexUtils.copyBytes(data, 0, buffer, pos + DATA, len);
		return len;
	}

	/**
	 * The command bytes must be equal and this frame's parameter must equal the request's expected
	 * response, e.g. a SYS reply with para 0x2c answers a SYS request with para SYS_VOL_SET_REQ
	 * (0x2b).
	 */
	public boolean isResponse(Action request) {
		if (request == null) return false;

		return (request.cmd() == cmd() && request.response() == para());
	}

	/**
	 * Only the low 8 bits of data are appended, as one byte.
	 */
	public void addData(int data) {
		byte[] buf = { (byte)data };
		addData(buf, 0, buf.length);
	}

	public void addData(final byte[] data) {
		addData(data, 0, data.length);
	}

	public void addData(final byte[] data, int pos, int len) {
		// Clips the total to 255 data bytes: with 250 already stored, appending 10 copies only the
		// first 5, and once full, further appends copy nothing.
		if (len + length > MAX_DATA_LENGTH) len = MAX_DATA_LENGTH - length;

		byte[] buf = buffer;
		// Reallocates buffer at its new size; the old cmd, para, len and data bytes are copied
		// first and the new bytes go right after them.
		buffer = new byte[buf.length + len];
	
		int offset = HexUtils.copyBytes(buffer, buf);
		HexUtils.copyBytes(buffer, offset, data, pos, len);
		length += len;

		// Keeps the length byte in step with length; since length never exceeds 255 here, the cast
		// loses nothing.
		buffer[LEN] = (byte)length;
	}

	/**
	 * Checks only the first 4 bytes, which must be the unit header 0x55aa, the sync byte 0xaa and
	 * the app direction 0x18, compared as the combined int 0x55aaaa18; shorter arrays are rejected
	 * before anything is read.
	 */
	public static boolean isBegin(final byte[] buf) {
		if (buf.length < HEAD_LEN) return false;

		// unit header, sync, direction to app
		return (((HEAD_UNIT << 16) | (SYNC << 8) | DIR_APP) == HexUtils.bytesToInt(buf, 0, HEAD_LEN));
	}

	/**
	 * Only the first len bytes of buf count, so a partly filled receive array can be tested; a
	 * frame needs at least 10 bytes.
	 */
	public static boolean isEnd(final byte[] buf, int len) {
		if (len < HEAD_LEN + CMD_LEN + END_LEN) return false;

		// Reads the last 2 bytes, at len - 2 and len - 1, skipping the checksum byte before them;
		// for len 10 that is buf[8] and buf[9].
		return (END_UNIT == HexUtils.bytesToInt(buf, len - END_LEN + 1, END_LEN - 1));
	}

	/**
	 * Decodes one complete frame of len bytes; header, direction and end marker are not checked
	 * here but by isBegin and isEnd, so only the length byte and the checksum decide the result.
	 */
	public int setBytes(final byte[] buf, int len) {
		// Resetting first means any failure leaves dataLen() at -1; a checksum failure still
		// replaces buffer.
		length = -1;

		if (buf == null || len < HEAD_LEN + CMD_LEN + END_LEN) return ERROR_DATA;

		int dataLen = (int)buf[HEAD_LEN + LEN] & 0xff;
		// The length byte must account for the whole frame exactly: a length byte of 2 needs len
		// 12, and any extra or missing byte fails.
		if (len != dataLen + HEAD_LEN + CMD_LEN + END_LEN) return ERROR_DATA;

		// Copies the command, parameter, length and data bytes, which start right after the 4-byte
		// header.
		buffer = new byte[dataLen + CMD_LEN];
		int ofs = HexUtils.copyBytes(buffer, 0, buf, HEAD_LEN, buffer.length);

		// checksum over cmd, para, len and data
		byte cksum_r = 0;
		for (int i = 0; i < buffer.length; i++) cksum_r ^= buffer[i];

		// ofs is taken as the end of the copied block, so ofs + HEAD_LEN is the frame offset just
		// after the data, where the checksum byte sits.
		if (buf[ofs + HEAD_LEN] != cksum_r) return ERROR_DATA;

		length = (int)buffer[LEN] & 0xff;
		return ERROR_OK;
	}

	/**
	 * Serializes with the app-side markers into 10 + length bytes; new Action(GEN,
	 * GEN_STARTUP_REQ) gives 59 59 aa 81 01 01 00 00 48 48, its checksum being 0x01 ^ 0x01 ^ 0x00
	 * = 0x00.
	 */
	public byte[] getBytes() {
		byte[] buf = new byte[HEAD_LEN + CMD_LEN + length + END_LEN];

		int ofs = HexUtils.copyBytes(buf, HexUtils.charToBytes((char)HEAD_APP));
		buf[ofs++] = (byte)SYNC;
		buf[ofs++] = (byte)DIR_UNIT;

		ofs = HexUtils.copyBytes(buf, ofs, buffer);

		byte cksum = 0;
		// XOR of command, parameter, length and every data byte, the same sum setBytes verifies;
		// e.g. SYS 0x0a, SYS_VOL_SET_REQ 0x2b, length 1 and data 0x10 give 0x30.
		for (int i = 0; i < length + CMD_LEN; i++) cksum ^= buffer[i];

		buf[ofs++] = cksum;

		HexUtils.copyBytes(buf, ofs, HexUtils.charToBytes((char)END_APP));

		return buf;
	}

	private static final String TAG = "Action";

	// common command
	public static final int SYS_ACK = 0x20;
	public static final int SYS_STATUS_PLAY = 0;
	public static final int SYS_STATUS_PAUSE = 1;
	public static final int SYS_STATUS_NEXT = 2;
	public static final int SYS_STATUS_PREV = 3;
	public static final int SYS_STATUS_FF = 4;
	public static final int SYS_STATUS_REW = 5;
	public static final int SYS_STATUS_STOP = 6;
	public static final int SYS_STATUS_FOLDER = 7;

	public static final int GEN = 0x01;
	/**
	 * Wherever a _REQ code in this class has a _RES partner, the partner is one higher, which is
	 * the default response the cmd/para constructor expects.
	 */
	public static final int GEN_STARTUP_REQ = 0x01;
	public static final int GEN_STARTUP_RES = 0x02;
	public static final int GEN_FWVER_REQ = 0x05;
	public static final int GEN_FWVER_RES = 0x06;
	public static final int GEN_HWVER_REQ = 0x07;
	public static final int GEN_HWVER_RES = 0x08;
	public static final int GEN_MODELNUM_REQ = 0x09;
	public static final int GEN_MODELNUM_RES = 0x0a;
	public static final int GEN_FUNC_LIST_REQ = 0x0d;
	public static final int GEN_FUNC_LIST_RES = 0x0e;
	public static final int GEN_MACHINE_NAME_REQ = 0x0f;
	public static final int GEN_MACHINE_NAME_RES = 0x10;

	/**
	 * Single-bit flags, so several can be combined in one int and tested with a bitwise AND.
	 */
	public static final int GEN_FUNC_RADIO = 0x00000001;
	public static final int GEN_FUNC_MEDIA_DISC = 0x00000002;
	public static final int GEN_FUNC_MEDIA_USB = 0x00000004;
	public static final int GEN_FUNC_MEDIA_USB2 = 0x00000008;
	public static final int GEN_FUNC_MEDIA_SD = 0x00000010;
	public static final int GEN_FUNC_BLUETOOTH = 0x00000020;
	public static final int GEN_FUNC_IPOD = 0x00000040;
	public static final int GEN_FUNC_USB = 0x00002000;
	public static final int GEN_FUNC_SD = 0x00004000;
	public static final int GEN_FUNC_AUX = 0x00000100;
	public static final int GEN_FUNC_FRONT_AUX = 0x00000200;
	public static final int GEN_FUNC_REAR_AUX = 0x00000400;
	public static final int GEN_FUNC_SIRIUS_XM = 0x00000800;
	public static final int GEN_FUNC_WEATHER = 0x00001000;
	public static final int GEN_FUNC_PANDORA = 0x00000080;
	
	public static final int GEN_FUNC_ATV = 0x00020000;
	public static final int GEN_FUNC_FRONT_VIDEO = 0x00010000;
	public static final int GEN_FUNC_REAR_VIDEO = 0x00008000;
	public static final int GEN_FUNC_DTV = 0x00040000;
	
	public static final int GEN_FUNC_GPS = 0x00100000;
	public static final int GEN_FUNC_TPMS = 0x00200000;
	public static final int GEN_FUNC_PARKING = 0x00400000;
	public static final int GEN_FUNC_MOBILE_LINK = 0x00080000;

	public static final int INFO = 0x0b;
	public static final int VOL_INFO_REQ = 0x03;
	public static final int VOL_INFO_RES = 0x04;
	public static final int MAIN_INFO_REQ = 0x09;
	public static final int MAIN_INFO_RES = 0x0a;
	public static final int EQ_INFO_REQ = 0x11;
	public static final int EQ_INFO_RES = 0x12;
	public static final int EQ_TUNING_REQ = 0x13;
	public static final int EQ_TUNING_RES = 0x14;

	public static final int EQ_MODE_USER = 0;
	public static final int EQ_MODE_FLAT = 1;
	public static final int EQ_MODE_POP = 2;
	public static final int EQ_MODE_CLASSIC = 3;
	public static final int EQ_MODE_ROCK = 4;
	public static final int EQ_MODE_JAZZ = 5;

	public static final int EQ_LOUD_OFF = 0;
	public static final int EQ_LOUD_ON = 1;
	public static final int EQ_LOUD_LOW = 1;
	public static final int EQ_LOUD_HIGH = 2;

	public static final int SPEAKER_INFO_REQ = 0x15;
	public static final int SPEAKER_INFO_RES = 0x16;
	public static final int SPEAKER_TUNING_REQ = 0x17;
	public static final int SPEAKER_TUNING_RES = 0x18;

	public static final int BEEP_REQ = 0x31;
	public static final int BEEP_RES = 0x32;
	public static final int BEEP_OFF = 0x00;
	public static final int BEEP_ON = 0x01;
	public static final int BEEP_STATUS = 0xff;

	public static final int LIGHT_INFO_REQ = 0x27;
	public static final int LIGHT_INFO_RES = 0x28;
	public static final int LIGHT_TUNING_REQ = 0x29;
	public static final int LIGHT_TUNING_RES = 0x2a;

	public static final int LIGHT_BLUE = 0;
	public static final int LIGHT_GREEN = 1;
	public static final int LIGHT_RED = 2;
	public static final int LIGHT_ORANGE = 3;
	public static final int LIGHT_PURPLE = 4;
	public static final int LIGHT_AQUA = 5;
	public static final int LIGHT_WHITE = 6;
	public static final int LIGHT_AUTO = 7;

	public static final int DATETIME_INFO_REQ = 0x23;
	public static final int DATETIME_INFO_RES = 0x24;
	public static final int DATETIME_TUNING_REQ = 0x25;
	public static final int DATETIME_TUNING_RES = 0x26;

	public static final int MODE = 0x04;
	/**
	 * Each nonzero MODE_ value uses the same bit as a GEN_FUNC_ flag, e.g. MODE_BLUETOOTH and
	 * GEN_FUNC_BLUETOOTH are both 0x20, and MODE_RADAR shares 0x400000 with GEN_FUNC_PARKING.
	 */
	public static final int MODE_STANDBY = 0x00000000;
	public static final int MODE_RADIO = 0x00000001;
	public static final int MODE_MEDIA_USB = 0x00000004;
	public static final int MODE_MEDIA_SD = 0x00000010;
	public static final int MODE_BLUETOOTH = 0x00000020;
	public static final int MODE_USB = 0x00002000;
	public static final int MODE_SD = 0x00004000;
	public static final int MODE_AUX = 0x00000100;
	public static final int MODE_AUX_FRONT = 0x00000200;
	public static final int MODE_AUX_REAR = 0x00000400;
	public static final int MODE_GPS = 0x00100000;
	public static final int MODE_TPMS = 0x00200000;
	public static final int MODE_RADAR = 0x00400000;
	public static final int MODE_MOBILE_LINK = 0x00080000;

	public static final int MODE_STATUS_REQ = 0x37;
	public static final int MODE_STATUS_RES = 0x38;

	public static final int MODE_MEDIA_USB_REQ = 0x15;
	public static final int MODE_MEDIA_USB_RES = 0x16;
	public static final int MODE_USB_REQ = 0x1b;
	public static final int MODE_USB_RES = 0x1c;
	public static final int MODE_MEDIA_SD_REQ = 0x19;
	public static final int MODE_MEDIA_SD_RES = 0x1a;
	public static final int MODE_SD_REQ = 0x1d;
	public static final int MODE_SD_RES = 0x1e;

	public static final int MODE_RADIO_REQ = 0x11;
	public static final int MODE_RADIO_RES = 0x12;
	public static final int MODE_BLUETOOTH_REQ = 0x21;
	public static final int MODE_BLUETOOTH_RES = 0x22;
	public static final int MODE_AUX_REQ = 0x27;
	public static final int MODE_AUX_RES = 0x28;

	public static final int KEY_IR_PRESS = 0x00;
	public static final int KEY_IR_LONGPRESS = 0x01;
	public static final int KEY_IR_NEXT = 0x13;
	public static final int KEY_IR_PREV = 0x12;
	public static final int KEY_IR_BACKWARD = 0x14;
	public static final int KEY_IR_FORWARD = 0x15;

	public static final int MUTE_OFF = 0;
	public static final int MUTE_ON = 1;

	// for radio
	public static final int RADIO_STEREO = 0x01;
	public static final int RADIO_STEREO_REQ = 0x31;
	public static final int RADIO_STEREO_RES = 0x32;

	public static final int RADIO_LOCAL = 0x01;
	public static final int RADIO_LOCAL_REQ = 0x33;
	public static final int RADIO_LOCAL_RES = 0x34;

	public static final int RADIO = 0x02;
	public static final int RADIO_INFO_REQ = 0x21;
	public static final int RADIO_INFO_RES = 0x22;

	public static final int RADIO_BAND_REQ = 0x01;
	public static final int RADIO_BAND_RES = 0x02;
	public static final int RADIO_BAND_FM1 = 0x01;
	public static final int RADIO_BAND_FM2 = 0x02;
	public static final int RADIO_BAND_FM3 = 0x03;
	public static final int RADIO_BAND_AM1 = 0x04;
	public static final int RADIO_BAND_AM2 = 0x05;

	/**
	 * Index 0 holds "FM1" while RADIO_BAND_FM1 is 1, so band codes 1 to 5 name the entries at
	 * indexes 0 to 4.
	 */
	public static final String[] RADIO_BANDS = { "FM1", "FM2", "FM3", "AM1", "AM2", "RDS/RBDS1", "RDS/RBDS2", "Weather" };

	public static final int RADIO_AREA_REQ = 0x27;
	public static final int RADIO_AREA_RES = 0x28;
	public static final int RADIO_AREA_TUNE_REQ = 0x29;
	public static final int RADIO_AREA_TUNE_RES = 0x2a;

	public static final String[] RADIO_AREAS = { "OIRT", "EUROPE", "USA", "USA2", "LATIN", "BRAZIL", "JAPAN" };

	public static final int RADIO_FREQ_SET_REQ = 0x0b;
	public static final int RADIO_FREQ_SET_RES = 0x0c;
	public static final int RADIO_FREQ_UP_REQ = 0x09;
	public static final int RADIO_FREQ_UP_RES = 0x0a;
	public static final int RADIO_FREQ_DOWN_REQ = 0x07;
	public static final int RADIO_FREQ_DOWN_RES = 0x08;
	public static final int RADIO_FREQ_SEEKUP_REQ = 0x13;
	public static final int RADIO_FREQ_SEEKUP_RES = 0x14;
	public static final int RADIO_FREQ_SEEKDOWN_REQ = 0x11;
	public static final int RADIO_FREQ_SEEKDOWN_RES = 0x12;

	public static final int RADIO_PRESET_GET_REQ = 0x05;
	public static final int RADIO_PRESET_GET_RES = 0x06;
	public static final int RADIO_PRESET_SCAN_REQ = 0x17;
	public static final int RADIO_PRESET_SCAN_RES = 0x18;
	public static final int RADIO_PRESET_AUTO_REQ = 0x15;
	public static final int RADIO_PRESET_AUTO_RES = 0x16;
	public static final int RADIO_PRESET_SET_REQ = 0x23;
	public static final int RADIO_PRESET_SET_RES = 0x24;

	public static final int RADIO_FREQ_GET_REQ = 0x1a;
	public static final int RADIO_FREQ_GET_RES = 0x1b;

	public static final int RADIO_SCAN_STOP = 0x00;
	public static final int RADIO_SCAN_START = 0x01;
	public static final int RADIO_SCAN_FLASH = 0x02;

	// for Media
	public static final int MEDIA = 0x03;

	public static final int MEDIA_FILE_INFO_REQ = 0x01;
	public static final int MEDIA_FILE_INFO_RES = 0x02;

	public static final int MEDIA_PLAY_REQ = 0x03;
	public static final int MEDIA_PLAY_RES = 0x04;
	// data
	public static final int MEDIA_PLAY = 0x00;
	public static final int MEDIA_PAUSE = 0x01;
	public static final int MEDIA_STOP = 0x02;

	public static final int MEDIA_TITLE_REQ = 0x05;
	public static final int MEDIA_TITLE_RES = 0x06;
	// data
	public static final int MEDIA_DIR_ROOT = 0x00;
	public static final int MEDIA_DIR_PARENT = 0x01;
	public static final int MEDIA_DIR_CHILD = 0x02;
	public static final int MEDIA_FILE = 0x03;

	public static final int MEDIA_ARTIST_REQ = 0x07;
	public static final int MEDIA_ARTIST_RES = 0x08;

	public static final int MEDIA_ALBUM_REQ = 0x09;
	public static final int MEDIA_ALBUM_RES = 0x0a;

	public static final int MEDIA_PLAY_TIME_REQ = 0x0b;
	public static final int MEDIA_PLAY_TIME_RES = 0x0c;

	public static final int MEDIA_FILENAME_REQ = 0x0d;
	public static final int MEDIA_FILENAME_RES = 0x0e;

	public static final int MEDIA_PLAY_INFO_REQ = 0x19;
	public static final int MEDIA_PLAY_INFO_RES = 0x1a;

	public static final int MEDIA_REPEAT = 0x00;
	public static final int MEDIA_RANDOM = 0x01;
	public static final int MEDIA_INTRO = 0x02;
	public static final int MEDIA_REPEAT_ONE = 0x00;
	public static final int MEDIA_REPEAT_FOLDER = 0x01;
	public static final int MEDIA_REPEAT_ALL = 0x02;
	public static final int MEDIA_REPEAT_OFF = 0x03;
	public static final int MEDIA_RANDOM_OFF = 0x00;
	public static final int MEDIA_RANDOM_FOLDER = 0x01;
	public static final int MEDIA_RANDOM_ALL = 0x02;
	public static final int MEDIA_INTRO_OFF = 0x00;
	public static final int MEDIA_INTRO_ALL = 0x01;

	public static final int MEDIA_STATUS_REQ = 0x15;
	public static final int MEDIA_STATUS_RES = 0x16;

	public static final int MEDIA_PLAY_SEEK_REQ = 0x21;
	public static final int MEDIA_PLAY_SEEK_RES = 0x22;

	// for setup
	public static final int SETUP_VERSION = 0x20;
	public static final int SYS_POWER_ON = 0x01;
	public static final int SYS_POWER_OFF = 0x00;
	public static final int SYS_POWERON_TIMEOUT = 60000;

	public static final int SETUP_FUNCS_REQ = 0x21;
	public static final int SETUP_FUNCS_RES = 0x22;

	public static final int SETUP_THEME = 0x01;
	public static final int SETUP_DATETIME = 0x02;
	public static final int SETUP_KEYLED = 0x04;
	public static final int SETUP_BEEP = 0x10;

	// for TPMS
	public static final int TPMS = 0x10;
	public static final int TPMS_NUM = 0x00;
	public static final int TPMS_INFO = 0x01;
	public static final int TPMS_MATCH = 0x02;
	public static final int TPMS_REMOVE = 0x03;
	public static final int TPMS_LIMIT_GET = 0x10;
	public static final int TPMS_LIMIT_SET = 0x11;

	// for BT
	public static final int BT = 0x06;
	
	public static final int BT_ID3_TITLE_REQ = 0x11;
	public static final int BT_ID3_TITLE_RES = 0x12;
	public static final int BT_ID3_ARTIST_REQ = 0x13;
	public static final int BT_ID3_ARTIST_RES = 0x14;
	public static final int BT_ID3_ALBUM_REQ = 0x15;
	public static final int BT_ID3_ALBUM_RES = 0x16;
	public static final int BT_ID3_NUMBER_REQ = 0x17;
	public static final int BT_ID3_NUMBER_RES = 0x18;
	public static final int BT_ID3_TOTAL_REQ = 0x19;
	public static final int BT_ID3_TOTAL_RES = 0x1a;
	public static final int BT_ID3_GENRE_REQ = 0x1b;
	public static final int BT_ID3_GENRE_RES = 0x1c;
	public static final int BT_ID3_TIME_REQ = 0x1d;
	public static final int BT_ID3_TIME_RES = 0x1e;
	public static final int BT_PBAP_ABORT_REQ = 0x21;
	public static final int BT_PBAP_ABORT_RES = 0x22;
	public static final int BT_PBAP_DOWNLAOD_REQ = 0x23;
	public static final int BT_PBAP_DOWNLOAD_RES = 0x24;
	public static final int BT_HISTORY_DOWNLAOD_REQ = 0x25;
	public static final int BT_HISTORY_DOWNLOAD_RES = 0x26;
	public static final int BT_DIAL_NUM_REQ = 0x27;
	public static final int BT_DIAL_NUM_RES = 0x28;
	public static final int BT_REDIAL_REQ = 0x29;
	public static final int BT_REDIAL_RES = 0x2a;

	public static final int SYS = 0x0a;
	public static final int SYS_POWER_REQ = 0x21;
	public static final int SYS_POWER_RES = 0x22;

	public static final int SYS_PLAY_REQ = 0x41;
	public static final int SYS_PLAY_RES = 0x42;
	public static final int SYS_PAUSE_REQ = 0x43;
	public static final int SYS_PAUSE_RES = 0x44;
	public static final int SYS_PREV_REQ = 0x45;
	public static final int SYS_PREV_RES = 0x46;
	public static final int SYS_NEXT_REQ = 0x47;
	public static final int SYS_NEXT_RES = 0x48;
	public static final int SYS_FF_REQ = 0x49;
	public static final int SYS_FF_RES = 0x4a;
	public static final int SYS_REW_REQ = 0x4b;
	public static final int SYS_REW_RES = 0x4c;

	public static final int SYS_VOL_UP_REQ = 0x23;
	public static final int SYS_VOL_DOWN_REQ = 0x25;
	public static final int SYS_VOL_MUTE_REQ = 0x27;
	public static final int SYS_VOL_MUTE_RES = 0x28;
	public static final int SYS_VOL_SET_REQ = 0x2b;
	public static final int SYS_VOL_SET_RES = 0x2c;

	public static final int SYS_KEY_SPEECH_REQ = 0x63;
	public static final int SYS_KEY_SPEECH_RES = 0x64;
	public static final int SYS_KEY_MAP_RES = 0x66;
	public static final int SYS_KEY_SMS_RES = 0x68;
	public static final int SYS_KEY_PHONE_REQ = 0x69;
	public static final int SYS_KEY_PHONE_RES = 0x6a;

	public static final int SYS_IR_REQ = 0xa1;
	public static final int SYS_IR_RES = 0xa2;
	public static final int KEY_IR_INTRO = 0x1b;
	public static final int KEY_IR_FORMAT = 0x1f;
	public static final int KEY_IR_BAND = 0x1f;
	public static final int KEY_IR_REPEAT = 0x1a;
	public static final int KEY_IR_RANDOM = 0x1c;

	public static final int KEY_IR_AMS = 0x2d;
	public static final int KEY_IR_SCAN = 0x2e;
	public static final int KEY_IR_STEREO = 0x2f;
	public static final int KEY_IR_LOCAL = 0x30;

	public static final int SYS_MEDIA_OPTION_REQ = 0x51;
	public static final int SYS_MEDIA_OPTION_RES = 0x52;
	public static final int SYS_STATUS_REQ = 0x53;
	public static final int SYS_STATUS_RES = 0x54;
}
