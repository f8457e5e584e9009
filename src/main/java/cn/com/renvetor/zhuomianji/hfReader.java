/*
 * Builds, sends and parses framed commands for an HF card reader over a USB bulk connection, with
 * ISO 15693 and ISO 14443A tag commands. Each public command fills a parameter array and passes it
 * to formatFrame, which adds header, length byte and CRC. transceiveFrame then sends the frame and
 * polls the IN endpoint, feeding bytes to the receiveFrame state machine until a whole reply sits
 * in rxFrame. The command method then checks the reply's CRC and command echo with checkFrame and
 * reads a status byte or data out of rxFrame. formatFrame must run right before transceiveFrame,
 * because the send length comes from the shared iLen_Frame field.
 */
package cn.com.renvetor.zhuomianji;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;

import utils.ChangeTool;

public class hfReader {

	/**
	 * Start-of-frame marker pair; receiveFrame only begins storing a reply after seeing these two
	 * bytes in this order.
	 */
	public final byte HFREADER_FRAME_HEAD1 = 0x7e;
	public final byte HFREADER_FRAME_HEAD2 = 0x55;

	
	/**
	 * Offsets in a request frame; source and destination addresses are two bytes each, low byte
	 * first.
	 */
	public final byte HFREADER_FRAME_POS_HEAD1 = 0x0;
	public final byte HFREADER_FRAME_POS_HEAD2 = 0x1;
	public final byte HFREADER_FRAME_POS_LEN = 0x2;
	public final byte HFREADER_FRAME_POS_SRCADDR = 0x3;
	public final byte HFREADER_FRAME_POS_DESTADDR = 0x5;
	public final byte HFREADER_FRAME_POS_CMD = 0x7;
	public final byte HFREADER_FRAME_POS_RFU = 0x8;
	public final byte HFREADER_FRAME_POS_PAR = 0x9;

	/**
	 * Offsets in a reply frame: the same layout with a flag byte at 7, which moves the command to
	 * 8 and parameters to 10.
	 */
	public final byte HFREADER_RFRAME_POS_HEAD1 = 0x0;
	public final byte HFREADER_RFRAME_POS_HEAD2 = 0x1;
	public final byte HFREADER_RFRAME_POS_LEN = 0x2;
	public final byte HFREADER_RFRAME_POS_SRCADDR = 0x3;
	public final byte HFREADER_RFRAME_POS_DESTADDR = 0x5;
	public final byte HFREADER_RFRAME_POS_FLAG = 0x7;
	public final byte HFREADER_RFRAME_POS_CMD = 0x8;
	public final byte HFREADER_RFRAME_POS_RFU = 0x9;
	public final byte HFREADER_RFRAME_POS_PAR = 0xa;

	public final int HFREADER_VERSION_SIZE = 50;
	
	public final byte HFREADER_FRAME_RESPONSE_FLAG = 0x1f;
	/**
	 * Eleven is the request with no parameters: two head bytes, length, two source, two
	 * destination, command, RFU and two CRC bytes.
	 */
	public final byte HFREADER_FRAME_MIN_LEN = 11;
	
	
	/**
	 * A reply with no data: ten bytes through RFU, two trailing bytes (the command methods read
	 * status from the first), then two CRC bytes.
	 */
	public final byte HFREADER_RFRAME_MIN_LEN = 14;
	
	
	public final byte HFREADER_FRAME_DATA_MAX_LEN = (byte) 0xf0;
	public final byte HFREADER_FRAME_DATA_MIN_LEN = 0x04;
	
	public final byte HFREADER_BUFFER_MAX = (byte) 0xff;
	public final byte HFREADER_RFU = 0x00;
	/**
	 * Size of rxFrame; the longest frame receiveFrame can assemble is 255 + 3 = 258 bytes.
	 */
	public final int HFREADER_LBUFFER_MAX = 0x1000;

	/**
	 * Receiving states carry the 0x80 bit; these must stay final with constant initializers
	 * because receiveFrame uses them as switch case labels.
	 */
	public final int HFREADER_UART_FLAG_RCV = 0x80;
	public final int HFREADER_UART_STAT_IDLE = 0x00;
	public final int HFREADER_UART_STAT_HEAD1 = (0x01 | HFREADER_UART_FLAG_RCV);
	public final int HFREADER_UART_STAT_HEAD2 = (0x02 | HFREADER_UART_FLAG_RCV);
	public final int HFREADER_UART_STAT_DATA = (0x04 | HFREADER_UART_FLAG_RCV);
	public final int HFREADER_UART_STAT_TO = (0x05);
	public final int HFREADER_UART_STAT_END = (0x06);
	public final int HFREADER_UART_STAT_TX = (-1);
	
	public final byte HFREADER_ISO15693_CMD_READ_UID = (0x11);
	
	public final byte HFREADER_FRAME_CMD_SET_CFG = (byte)0xf4;
	public final byte HFREADER_FRAME_CMD_GET_CFG = (byte)0xf5;
	public final byte HFREADER_FRAME_CMD_SET_VERSION = (byte)0xf6;
	public final byte HFREADER_FRAME_CMD_GET_VERSION = (byte)0xf7;
	public final byte HFREADER_FRAME_CMD_RF_CTRL = (byte)0xf0;
	public final byte HFREADER_FRAME_CMD_TRIGGLE_CTRL = (byte)0xf1;
	public final byte HFREADER_FRAME_CMD_SEL_ANT = (byte)0xf2;
	public final byte HFREADER_FRAME_CMD_SET_IO = (byte)0xe9;
	public final byte HFREADER_FRAME_CMD_GET_IO = (byte)0xe6;
	public final byte HFREADER_FRAME_CMD_CFG_IO = (byte)0xea;
	public final byte HFREADER_FRAME_CMD_SET_PWR = (byte)0xfa;
	public final byte HFREADER_FRAME_CMD_SET_INFRARED = (byte)0xa0;

	public final byte HFREADER_ISO15693_CMD_READ_MBLOCK = 0x22;
	public final byte HFREADER_ISO15693_CMD_WRITE_MBLOCK = 0x23;

	public final byte HFREADER_ISO15693_CMD_LOCK_BLOCK = 0x2c;
	public final byte HFREADER_ISO15693_SIZE_BLOCK = 0x4;
	public final byte HFREADER_ISO15693_SIZE_UID = 0x8;
	public final byte HFREADER_ISO15693_MAX_BLOCK_NUM = 32;
	

	public final int HFREADER_CFG_WM_EAS = 0x01;
	public final int HFREADER_CFG_WM_INVENTORY = 0x02;
	public final int HFREADER_CFG_WM_MASK = 0x0f;
	public final int HFREADER_CFG_TYPE_ISO15693 = 0x00;
	public final int HFREADER_CFG_TYPE_ISO14443A = 0x10;
	public final int HFREADER_CFG_TYPE_ISO14443B = 0x20;
	public final int HFREADER_CFG_TYPE_FELICA = 0x30;
	public final int HFREADER_CFG_TYPE_NFC = 0xe0;
	public final int HFREADER_CFG_TYPE_CARDEMUL = 0xf0;
	public final int HFREADER_CFG_TYPE_MASK = 0xf0;

	public final int HFREADER_CFG_BAUDRATE9600 = 0x05;
	public final int HFREADER_CFG_BAUDRATE38400 = 0x07;
	public final int HFREADER_CFG_BAUDRATE115200 = 0x0b;

	public final int HFREADER_CFG_TAG_QUIET = 0x00;
	public final int HFREADER_CFG_TAG_NOQUIET = 0x01;
	
	public final int HFREADER_CFG_UID_ACTIVE = 0x00;
	public final int HFREADER_CFG_UID_POSITIVE = 0x01;

	public final int HFREADER_CFG_AFI_DISABLE = 0x00;
	public final int HFREADER_CFG_AFI_ENABLE = 0x01;

	public final int HFREADER_CFG_INVENTORY_AUTO = 0x00;
	public final int HFREADER_CFG_INVENTORY_TRIGGER = 0x01;

	public final int HFREADER_CFG_QUERY_ENABLE = 0x00;
	public final int HFREADER_CFG_QUERY_DISABLE = 0x01;

	public final int HFREADER_CFG_BUZZER_ENABLE = 0x01;
	public final int HFREADER_CFG_BUZZER_DISABLE = 0x00;

	public final byte HFREADER_RF_CLOSE = 0x00;
	public final byte HFREADER_RF_OPEN = 0x01;
	public final byte HFREADER_RF_RESET = 0x02;
	
	public final byte HFREADER_READ_UID_NORMAL = 0x00;
	public final byte HFREADER_READ_UID_REPEAT = 0x01;

	/**
	 * Number of 10 ms polling rounds in transceiveFrame, not a time in milliseconds.
	 */
	public final int HFREADER_FRAME_TIMEOUT = 50;

	public final int HFREADER_ISO14443A_LEN_MAX_UID = 10;
	public final int HFREADER_ISO14443A_LEN_SIGNAL_UID = 0x4;
	public final int HFREADER_ISO14443A_LEN_DOUBLE_UID = 0x7;
	public final int HFREADER_ISO14443A_LEN_TRIPLE_UID = 0xa;
	public final int HFREADER_ISO14443A_LEN_M1_KEY = 0x6;
	public final int HFREADER_ISO14443A_LEN_M1BLOCK = 0x10;
	public final int HFREADER_ISO14443A_LEN_M1VALUE = 0x4;
	public final int HFREADER_ISO14443A_LEN_M1SECTOR = 0x4;
	public final int HFREADER_ISO14443A_LEN_M0KEY = 0x4;
	public final int HFREADER_ISO14443A_LEN_M0PCK = 0x2;
	public final int HFREADER_ISO14443A_LEN_M0BLOCK = 0x4;
	public final int HFREADER_ISO14443A_LEN_M0CNT = 0x3;
	public final int HFREADER_ISO14443A_LEN_M0SIG = 0x20;
	public final int HFREADER_ISO14443A_M0U2KEY_LEN = 0x10;

	public final int HFREADER_ISO14443A_TOPAZ_BLOCK_LEN = 0x8;
	public final int HFREADER_ISO14443A_TOPAZ_UID_LEN = 0x7;

	public final int HFREADER_ISO14443A_UID_MAX_NUM = 15;
	public final int HFREADER_ISO14443A_MOBLOCKNUM_MAX = 52;
	public final int HFREADER_ISO14443A_M1BLOCKNUM_MAX = 13;
	public final int HFREADER_ISO14443A_TOPAZBLOCKNUM_MAX = 26;

	public final byte HFREADER_ISO14443A_CMD_ACTIVE_SUID = 0x15;
	public final byte HFREADER_ISO14443A_CMD_READ_UID = 0x16;
	
	/**
	 * Shared by every command on this instance: the reply frame, its expected total length and the
	 * next write position, so one exchange must finish before the next begins.
	 */
	private byte[] rxFrame = new byte[HFREADER_LBUFFER_MAX];
	private int rxFrameLen = 0;
	private int rxFrameIndex = 0;
	
	/**
	 * Parser state; transceiveFrame resets it to idle and receiveFrame advances it byte by byte.
	 */
	private int frameState;
	

	private static final int POLYNOMIAL = 0x8408;
	private static final int PRESET_VALUE = 0xFFFF;

	// CRC-16 with the reflected CCITT polynomial, result inverted
	private int calCrc(byte frame[], int start, int len)
	{
		int crc = PRESET_VALUE;
		
		for (int i = 0; i < len; i++) {
			// Masking turns the signed Java byte into its unsigned value 0..255 before it is mixed
			// in.
			int b = 0xFF & frame[i+start];
			crc = crc ^ b;

			for (int j = 0; j < 8; j++) {
				if ((crc & 0x01) == 1) {
					crc = (crc >> 1) ^ POLYNOMIAL;
				} else {
					crc = crc >> 1;
				}
			}
		}
		// XOR with all ones, then masking to 16 bits below, gives the ones' complement of the
		// register.
		crc=0xffffffff^crc;
		return crc & 0xFFFF;
	}
	/**
	 * Frame length written by formatFrame and read by transceiveFrame as its send count.
	 */
	int iLen_Frame = 0;

	/**
	 * Returns a new array of exactly the frame size, sized as 11 + ParamLen, plus one when
	 * bRsframe inserts the response flag before the command.
	 */
	public byte[] formatFrame(int srcaddr, int destaddr, byte cmd, boolean bRsframe, byte[] pParam, int ParamLen) {
		int i = 0;
		int imlen = 0;
		int nLen = HFREADER_FRAME_MIN_LEN;
		int iCrc = 0;
		iLen_Frame = 0;
		if (bRsframe) {
			nLen += 1;
		}
		// The frame array already has room for the two CRC bytes appended after the parameters.
		byte[] mSendFrame = new byte[nLen + ParamLen];
		mSendFrame[i++] = HFREADER_FRAME_HEAD1;
		mSendFrame[i++] = HFREADER_FRAME_HEAD2;
		mSendFrame[i++] = 0x00;
		// Addresses go out low byte first; only their low 16 bits are kept.
		mSendFrame[i++] = (byte) ((srcaddr >> 0) & 0xff);
		mSendFrame[i++] = (byte) ((srcaddr >> 8) & 0xff);
		mSendFrame[i++] = (byte) ((destaddr >> 0) & 0xff);
		mSendFrame[i++] = (byte) ((destaddr >> 8) & 0xff);

		if (bRsframe) {
			mSendFrame[i++] = HFREADER_FRAME_RESPONSE_FLAG;
		}

		mSendFrame[i++] = cmd;
		mSendFrame[i++] = HFREADER_RFU;

		// pParam must hold at least ParamLen bytes; callers pass a 256-byte scratch array and a
		// smaller count.
		System.arraycopy(pParam, 0, mSendFrame, i, ParamLen);
		i = i + ParamLen;
		imlen = i;
		// Length counts the bytes after the length byte, CRC included. Example: two parameters, no
		// flag, gives i = 11, so length 10 and a 13-byte frame.
		mSendFrame[HFREADER_FRAME_POS_LEN] = (byte) (imlen - 3 + 2);

		// CRC covers the length byte through the last parameter: i - 2 bytes starting at index 2.
		iCrc = calCrc(mSendFrame, HFREADER_FRAME_POS_LEN, i - 2);
		mSendFrame[i++] = (byte) ((iCrc >> 0) & 0xff);
		mSendFrame[i++] = (byte) ((iCrc >> 8) & 0xff);
		iLen_Frame = i;
		return mSendFrame;
	}
	/**
	 * Recomputes the CRC over bytes 2 to mlen - 3 and compares it with the last two bytes read low
	 * byte first; a length of 0 gives false without reading the array.
	 */
	public boolean checkFrame(byte[] frame, int mlen) {
		boolean bOk = false;
		int icrc1, icrc2;
		if (mlen > 0 && mlen < 512) { 
			icrc1 = calCrc(frame, HFREADER_FRAME_POS_LEN, mlen - 4);
			icrc2 = frame[mlen - 2] & 0xff;
			icrc2 = icrc2 + (frame[mlen - 1] & 0xff) * 256;
			if (icrc1 == icrc2) {
				bOk = true;
			}
		}
		return bOk;
	}
	/**
	 * Returns the reply length when a full frame arrived, -2 if the send failed, -3 on timeout, -1
	 * otherwise.
	 */
	public int transceiveFrame(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In, byte[]txFrame)
	{	
		int i;
		// The outgoing USB packet is the frame prefixed with one byte holding the frame length.
		byte[] packet=new byte[txFrame.length+1];
		packet [0] = (byte)txFrame.length;
		System.arraycopy(txFrame, 0, packet,1, txFrame.length);
		// Counts the prefix byte; this relies on iLen_Frame still holding the length from the
		// formatFrame call that built txFrame.
		iLen_Frame += 1;
		int result = connection.bulkTransfer(ep_Out, packet, iLen_Frame, 100);
		if( result <= 0)
		{
			if(ep_Out == null)System.out.println("ep_Out is null..");
			else System.out.println("ep_Out nots null..");
			System.out.println("send .....failed. -2");
			// Cleared, so callers don't parse the previous reply.
			rxFrameLen = 0;
			return -2;
		}
		// Parser state and lengths are cleared only after a successful send, so the reply search
		// starts fresh.
		frameState = HFREADER_UART_STAT_IDLE;
		rxFrameIndex = 0;
		rxFrameLen = 0;
		i = 0;
		byte[] rxBuf = new byte[64];
		int len;
		
		// Each round sleeps 10 ms, then waits up to 100 ms for a packet, so a silent reader is
		// given up on after about 50 × 110 ms.
		while(i < HFREADER_FRAME_TIMEOUT){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			i++;
			len = connection.bulkTransfer(ep_In, rxBuf,rxBuf.length, 100);
			
			// A failed read returns a negative length, which receiveFrame's loop treats as no
			// bytes.
			receiveFrame(rxBuf, len);
			if(frameState == HFREADER_UART_STAT_END)
				break;
			
		}
		// Reached after 50 rounds without a complete frame; the state is marked as timed out so
		// the next check returns -3.
		if(i==HFREADER_FRAME_TIMEOUT && frameState != HFREADER_UART_STAT_END)
		{
			frameState = HFREADER_UART_STAT_TO;
			System.out.println("receive data time out(50).");
		}
		if(frameState == HFREADER_UART_STAT_TO)
		{
			System.out.println("receive data frameState = -3");
			return -3;
		}
		else if(frameState == HFREADER_UART_STAT_END)
			return rxFrameLen;
		return -1;
	}
	
    /**
     * Feeds len bytes into the frame parser; state persists between calls, so a frame may arrive
     * split across several USB packets.
     */
    public void receiveFrame(byte[] buf, int len)
	{
		// Input is dropped while the parser holds the TX state.
		if (frameState == HFREADER_UART_STAT_TX) {
			return;
		}
		for (int i = 0; i < len; i++) {
			byte c = buf[i];
			switch (frameState) {
			
			case HFREADER_UART_STAT_IDLE:
				if (c == HFREADER_FRAME_HEAD1) { 
					frameState = HFREADER_UART_STAT_HEAD1;
					rxFrame[HFREADER_FRAME_POS_HEAD1] = c;
					rxFrameIndex = 0;
					rxFrameLen = 0;
				}
				break;
			case HFREADER_UART_STAT_HEAD1:
				if (c == HFREADER_FRAME_HEAD2) { 
					frameState = HFREADER_UART_STAT_HEAD2;
					rxFrame[HFREADER_FRAME_POS_HEAD2] = c;
				} else if (c == HFREADER_FRAME_HEAD1) { 
					frameState = HFREADER_UART_STAT_HEAD1;
					rxFrame[HFREADER_FRAME_POS_HEAD1] = c;
				} else {
					frameState = HFREADER_UART_STAT_IDLE;
				}
				break;
			
			// The byte after the head pair is the length; the expected total adds back the two
			// head bytes and the length byte itself.
			case HFREADER_UART_STAT_HEAD2:{
				frameState = HFREADER_UART_STAT_DATA;
				rxFrame[HFREADER_FRAME_POS_LEN] = c;
				rxFrameIndex = HFREADER_FRAME_POS_SRCADDR;
				// Example: length 0x0B gives rxFrameLen 14, so bytes are stored at indexes 3 to
				// 13.
				rxFrameLen = (c & 0xff) + 3;
			}break;
			
			case HFREADER_UART_STAT_DATA:
			{
					rxFrame[rxFrameIndex++] = c;
					// After END the switch falls to default, so extra bytes in the same or later
					// packets are ignored until the state is reset.
					if (rxFrameIndex >= rxFrameLen) {
						frameState = HFREADER_UART_STAT_END; 
					}
			}
				break;
				default: break;
			}
		}
	}
	/**
	 * Sends the RF control command with the reset option and returns the reply's status byte, -5
	 * if the reply echoes another command, or -4 if no valid frame was parsed.
	 */
	public int hfReaderCtrlRfReset(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In)
	{
		int iParamsLen = 0, iResult = 0;
		byte Parms[] = new byte[256];
		int SrcAddr = 0,DestAddr = 1;
		Parms[iParamsLen++] = HFREADER_RF_RESET; 
		Parms[iParamsLen++] = 0;

		System.out.println("......hfReaderCtrlRfReset.........");
		byte []TxF = formatFrame(SrcAddr,DestAddr,HFREADER_FRAME_CMD_RF_CTRL,false, Parms,iParamsLen);
		// The return value is not examined; a failed send leaves rxFrameLen at 0, which checkFrame
		// rejects, giving -4.
		transceiveFrame(connection,ep_Out,ep_In,TxF);

		if (checkFrame(rxFrame,rxFrameLen))
		{
			// The status byte is widened as a signed byte, so values from 0x80 upward come back as
			// negative ints.
			if (rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_FRAME_CMD_RF_CTRL)
				iResult = rxFrame[rxFrameLen - 4];		
			else
				iResult = -5;
		}
		else
			iResult = -4;

		return iResult;
	}
	/**
	 * Writes one configuration entry at address 1 selecting ISO 15693 inventory mode; same result
	 * codes as hfReaderCtrlRfReset.
	 */
	public int hfReaderConfigIso15693(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In)
	{
		int iParamsLen = 0, iResult = 0;
		byte Param[] = new byte[256];
		int iCfgAddr = 1;
		byte cfgbuf = 0;
		int mSrcAddr = 0,mDestAddr = 1;
		// Bits combine to 0x80 | 0x00 | 0x20 | 0x00 | 0x07 = 0xA7.
		cfgbuf = (byte) (cfgbuf | (HFREADER_CFG_UID_POSITIVE << 7));
		cfgbuf = (byte) (cfgbuf | (HFREADER_CFG_AFI_DISABLE << 5));
		cfgbuf = (byte) (cfgbuf | (HFREADER_CFG_WM_INVENTORY << 4));
		cfgbuf = (byte) (cfgbuf | (HFREADER_CFG_TAG_QUIET << 4));
		cfgbuf = (byte) (cfgbuf | 0x07);
		// Parameters: mode byte 0x02, address 1 low byte first, the packed config byte, then 0x01
		// and 0x00.
		Param[iParamsLen++] = HFREADER_CFG_TYPE_ISO15693 | HFREADER_CFG_WM_INVENTORY;
		Param[iParamsLen++] = (byte) ((iCfgAddr >> 0) & 0xff);
		Param[iParamsLen++] = (byte) ((iCfgAddr >> 8) & 0xff);
		Param[iParamsLen++] = cfgbuf;
		Param[iParamsLen++] = 0x01;
		Param[iParamsLen++] = 0x00;
		System.out.println("......hfReaderConfigIso15693.........");
		byte []TxF = formatFrame(mSrcAddr,mDestAddr,HFREADER_FRAME_CMD_SET_CFG,false, Param,iParamsLen);
		transceiveFrame(connection,ep_Out,ep_In,TxF);

		// The length floor is checked before checkFrame runs.
		if (rxFrameLen >= HFREADER_FRAME_MIN_LEN && checkFrame(rxFrame,rxFrameLen))
		{
			if (rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_FRAME_CMD_SET_CFG)
				iResult = rxFrame[rxFrameLen - 4];		
			else
				iResult = -5;
		}
		else
			iResult = -4;
		return iResult;
	}
	/**
	 * Appends one hex string per tag UID found in the reply to uid_list, without clearing it;
	 * returns 0 when UIDs were found, 1 when the reply carries none, -5 or -4 as the other
	 * commands do.
	 */
	public int iso15693GetUid(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In, byte readmode, ArrayList<String> uid_list)
	{
		int iParamsLen = 0, iResult = 0;
		byte []Params = new byte[256];
		int DestAddr = 1;
		int SrcAddr = 0;
		
		Params[iParamsLen++] = readmode;
		System.out.println("......iso15693GetUid.........");
		byte []TxF = formatFrame(SrcAddr,DestAddr,HFREADER_ISO15693_CMD_READ_UID, false, Params, iParamsLen);
		transceiveFrame(connection,ep_Out , ep_In,TxF);
		if(checkFrame(rxFrame,rxFrameLen))
		{
			if(rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_ISO15693_CMD_READ_UID)
			{
				if (rxFrameLen > HFREADER_RFRAME_MIN_LEN)
				{
					// Each tag takes nine bytes after the fixed fourteen. Example: rxFrameLen 32
					// gives (32 - 14) / 9 = 2 tags.
					int tagnum = (rxFrameLen - HFREADER_RFRAME_MIN_LEN)/(HFREADER_ISO15693_SIZE_UID+1);
					for (int uidN = 0; uidN < tagnum; uidN ++)
					{
						byte icUid[] = new byte[HFREADER_ISO14443A_LEN_MAX_UID];
						for (int i = 0; i < HFREADER_ISO15693_SIZE_UID;i++){
							// UID bytes are copied in reverse from each nine-byte record, so
							// record byte 7 becomes icUid[0]; the record's ninth byte is not
							// copied.
							int iPos = HFREADER_RFRAME_POS_PAR + uidN*(HFREADER_ISO15693_SIZE_UID+1)+HFREADER_ISO15693_SIZE_UID-1-i;
							icUid[i] = rxFrame[iPos];
						}
						String strUid = ChangeTool.ByteArrToHex(icUid, 0, HFREADER_ISO15693_SIZE_UID);
						uid_list.add(strUid);
					}
					iResult = 0;
				}
				else
					iResult =1;
			}
			else
				iResult =-5;
		}
		else
			iResult =-4;
		return iResult;
	}
	/**
	 * Reads blockcnt four-byte blocks from the tag whose UID is given, into blockData; returns the
	 * status byte, -5 or -4.
	 */
	public int iso15693ReadBlock(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In, int SrcAddr, int DestAddr, byte[]uid, int blocknum, int blockcnt, byte[]blockData)
	{
		int iParamsLen = 0, iResult = 0;
		byte []aucParams = new byte[256];
		// Caps the count at 32 blocks, so blockData never needs more than 128 bytes.
		if(blockcnt > HFREADER_ISO15693_MAX_BLOCK_NUM)
			blockcnt = HFREADER_ISO15693_MAX_BLOCK_NUM;
		// The UID is sent in reverse order: uid[7] first, uid[0] last; uid must have at least
		// eight bytes.
		for(int j = 0;	j<HFREADER_ISO15693_SIZE_UID;j++)
			aucParams[iParamsLen++] = uid[HFREADER_ISO15693_SIZE_UID - 1-j];
		aucParams[iParamsLen++] = (byte) (blocknum & 0xff); 
		aucParams[iParamsLen++] = (byte) (blockcnt & 0xff); 
		System.out.println("......iso15693ReadBlock.........");
		byte[] TxF=formatFrame(SrcAddr,DestAddr, HFREADER_ISO15693_CMD_READ_MBLOCK, false, aucParams, iParamsLen);
		transceiveFrame(connection,ep_Out , ep_In,TxF);
		if(checkFrame(rxFrame,rxFrameLen))
		{
			if(rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_ISO15693_CMD_READ_MBLOCK)
			{
				iResult = rxFrame[rxFrameLen - 4];
				// Block data is copied from offset 10 whatever the status byte says, blockcnt × 4
				// bytes.
				System.arraycopy(rxFrame,HFREADER_RFRAME_POS_PAR, blockData,0,blockcnt*HFREADER_ISO15693_SIZE_BLOCK);
			}
			else
				iResult = -5;
		}
		else
			iResult = -4;
		return iResult;
	}
	/**
	 * Writes blockcnt four-byte blocks from blockData to the tag at blocknum; parameters are the
	 * reversed UID, block number, count, then data.
	 */
	public int iso15693WriteBlock(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In, int SrcAddr, int DestAddr, byte[]uid, int blocknum, int blockcnt, byte[]blockData)
	{
		int iParamsLen = 0, iResult = 0;
		byte []aucParams = new byte[256];
		if(blockcnt > HFREADER_ISO15693_MAX_BLOCK_NUM)
			blockcnt = HFREADER_ISO15693_MAX_BLOCK_NUM;

			for(int j = 0;	j<HFREADER_ISO15693_SIZE_UID;j++)
				aucParams[iParamsLen++] = uid[HFREADER_ISO15693_SIZE_UID - 1-j];
		aucParams[iParamsLen++] = (byte) (blocknum & 0xff); 
		aucParams[iParamsLen++] = (byte) (blockcnt & 0xff); 
		// With the 32-block cap the parameters reach 10 + 128 = 138 bytes, within the 256-byte
		// array, and the frame's length byte is 146.
		System.arraycopy(blockData,0,aucParams,iParamsLen,blockcnt*HFREADER_ISO15693_SIZE_BLOCK);
		iParamsLen += blockcnt*HFREADER_ISO15693_SIZE_BLOCK;
		System.out.println("......iso15693WriteBlock.........");
		byte[] TxF=formatFrame(SrcAddr,DestAddr, HFREADER_ISO15693_CMD_WRITE_MBLOCK, false, aucParams, iParamsLen);
		transceiveFrame(connection,ep_Out , ep_In,TxF);
		if(checkFrame(rxFrame,rxFrameLen))
		{
			if(rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_ISO15693_CMD_WRITE_MBLOCK)
			{
				iResult = rxFrame[rxFrameLen - 4];		
			}
			else
				iResult = -5;
		}
		else
			iResult = -4;
		return iResult;
	}
	/**
	 * Fills sVersion[0] with product, software and hardware fields from the reply; returns 0, or
	 * transceiveFrame's negative code. Copies the sent and received frames into the optional
	 * buffers.
	 */
	public int hfReaderGetVersion(String[] sVersion, UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In, byte[] pTxFrame, byte[] pRxFrame)
	{
		int i = 0,j = 0,SrcAddr = 0, DestAddr = 1,iResult = 0;
		String svstr = "", hvstr = "", pdstr = "";
		byte[] aucParams = new byte[256];
		int iLen = 0;
		byte TxF[] = formatFrame(SrcAddr,DestAddr,HFREADER_FRAME_CMD_GET_VERSION, false, aucParams, iLen);
		// Unlike the other commands, success here depends on the return value; the CRC and command
		// echo are not checked.
		int mLen = transceiveFrame(connection, ep_Out, ep_In, TxF);
		if(mLen > 0)
		{
			// Only a zero status byte leads to field parsing; otherwise the three fields stay
			// empty strings.
			if(rxFrame[mLen - 4] == 0)
			{
				byte pdBuf[] = new byte[HFREADER_VERSION_SIZE];
				// The three fields share index i, so together they span at most 50 bytes from
				// offset 10. Example: 3 bytes, space, 4 bytes, space, 2 bytes, zero stops the
				// loops at i = 3, 8 and 11.
				for(i=0,j=0;i<HFREADER_VERSION_SIZE && rxFrame[HFREADER_RFRAME_POS_PAR+i]!=' ';i++,j++)
				{
					pdBuf[j]=rxFrame[HFREADER_RFRAME_POS_PAR+i];
				}
				if(j>0)
				{
					// Passes a fixed count of 4 bytes whatever the field length j was; the
					// software and hardware fields use 4 and 6.
					pdstr = ChangeTool.ByteArrToHex(pdBuf, 0, 4);
				}
				byte svBuf[] = new byte[HFREADER_VERSION_SIZE];
				// The i++ in the initializer steps over the space that ended the previous field.
				for(i++,j=0;i<HFREADER_VERSION_SIZE && rxFrame[HFREADER_RFRAME_POS_PAR+i]!=' ';i++,j++)
				{
					svBuf[j]=rxFrame[HFREADER_RFRAME_POS_PAR+i];
				}
				if(j>0)
				{
					svstr = ChangeTool.ByteArrToHex(svBuf, 0, 4);
				}
				byte hvBuf[] = new byte[HFREADER_VERSION_SIZE];
				for(i++,j=0;i<HFREADER_VERSION_SIZE && rxFrame[HFREADER_RFRAME_POS_PAR+i]!=0;i++,j++)
				{
					hvBuf[j]=rxFrame[HFREADER_RFRAME_POS_PAR+i];
				}
				if(j>0)
				{
					hvstr = ChangeTool.ByteArrToHex(hvBuf, 0, 6);
				}
			}
			// Labels read product model, software version and hardware version; the string is set
			// whenever a frame arrived, even with nonzero status.
			sVersion[0] = String.format(" 产品型号%s, 软件版本%s,硬件版本%s",pdstr,svstr,hvstr);
			iResult = 0;
		}
		else
			iResult = mLen;

		// pTxFrame must hold the whole formatted frame and pRxFrame at least rxFrameLen bytes;
		// either may be null.
		if (pTxFrame != null)
			System.arraycopy(TxF, 0, pTxFrame, 0, TxF.length);
		if (pRxFrame != null)
			System.arraycopy(rxFrame, 0, pRxFrame, 0, rxFrameLen);
		return iResult;
	}
	/**
	 * Same as hfReaderConfigIso15693 except the card type is ISO 14443A and the no-quiet bit is
	 * set.
	 */
	public int hfReaderConfigIso14443a(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In)
	{
		int iParamsLen = 0, iResult = 0;
		byte Param[] = new byte[256];
		int iCfgAddr = 1;
		byte cfgbuf = 0;
		// Bits combine to 0x80 | 0x00 | 0x20 | 0x10 | 0x07 = 0xB7.
		cfgbuf = (byte)(cfgbuf | (HFREADER_CFG_UID_POSITIVE << 7));
		cfgbuf = (byte)(cfgbuf | (HFREADER_CFG_AFI_DISABLE << 5));
		cfgbuf = (byte)(cfgbuf | (HFREADER_CFG_WM_INVENTORY << 4));
		cfgbuf = (byte)(cfgbuf | (HFREADER_CFG_TAG_NOQUIET << 4));
		cfgbuf = (byte)(cfgbuf | 0x07);
		// Mode byte 0x10 | 0x02 = 0x12.
		Param[iParamsLen++] = HFREADER_CFG_TYPE_ISO14443A | HFREADER_CFG_WM_INVENTORY;
		Param[iParamsLen++] = (byte) ((iCfgAddr >> 0) & 0xff);
		Param[iParamsLen++] = (byte) ((iCfgAddr >> 8) & 0xff);
		Param[iParamsLen++] = cfgbuf;
		Param[iParamsLen++] = 0x01;
		Param[iParamsLen++] = 0x00;
	
		byte []TxF = formatFrame(0,1,HFREADER_FRAME_CMD_SET_CFG,false, Param,iParamsLen);
		transceiveFrame(connection,ep_Out,ep_In,TxF);

		if (rxFrameLen >= HFREADER_FRAME_MIN_LEN && checkFrame(rxFrame,rxFrameLen))
		{
			if (rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_FRAME_CMD_SET_CFG)
				iResult = rxFrame[rxFrameLen - 4];	
			else
				iResult = -5;
		}
		else
			iResult = -4;
		return iResult;
	}
	/**
	 * Adds at most one UID string per call to uid_list; result codes match iso15693GetUid.
	 */
	public int iso14443aGetUid(UsbDeviceConnection connection, UsbEndpoint ep_Out, UsbEndpoint ep_In, byte readmode, ArrayList<String> uid_list)
	{
		int iParamsLen = 0, iResult = 0;
		byte []Params = new byte[256];
		int DestAddr = 1;
		int SrcAddr = 0;
		
		Params[iParamsLen++] = readmode;
		byte []TxF = formatFrame(SrcAddr,DestAddr,HFREADER_ISO14443A_CMD_READ_UID, false, Params, iParamsLen);
		transceiveFrame(connection,ep_Out , ep_In,TxF);

		if(checkFrame(rxFrame,rxFrameLen))
		{
			if(rxFrame[HFREADER_RFRAME_POS_CMD] == HFREADER_ISO14443A_CMD_READ_UID)
			{
				byte aucUID[] = new byte[HFREADER_ISO14443A_LEN_MAX_UID];
				if (rxFrameLen > HFREADER_RFRAME_MIN_LEN)    
				{
					// UID length sits two bytes into the parameters and is clamped to 0..10 before
					// copying; the UID bytes follow from offset 13.
					int uidlen = rxFrame[HFREADER_RFRAME_POS_PAR+2];
					if (uidlen < 0)
						uidlen = 0;
					else if (uidlen > HFREADER_ISO14443A_LEN_MAX_UID)
						uidlen = HFREADER_ISO14443A_LEN_MAX_UID;
					System.arraycopy(rxFrame,HFREADER_RFRAME_POS_PAR+3,aucUID,0,uidlen);
					// Only the first four UID bytes reach the string, so longer UIDs of 7 or 10
					// bytes are cut short.
					String strUid = ChangeTool.ByteArrToHex(aucUID, 0, 4);
					uid_list.add(strUid);
					iResult = 0;
				}
				else
					iResult =1;
			}
			else
				iResult =-5;
		}
		else
			iResult =-4;
		return iResult;
	}

}
