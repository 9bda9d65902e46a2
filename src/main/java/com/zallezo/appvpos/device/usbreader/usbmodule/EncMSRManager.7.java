package com.zallezo.appvpos.device.usbreader.usbmodule;
import com.zallezo.appvpos.common.LogcatManager;

public class  EncMSRManager {

	public  byte[] packet = new byte[2048];			/*USE_BYTEBUFFER*/
	private int packetLen =0;


    /**
     *
     * @param Serial4Byte : DUID - 10Byte
     * @param Serial10Byte : ID - 10Byte
     * @param EncKeiInfo : key name - 16Byte
     * @param EncKeiInfoLen : key data from the reader (byte[1] : B0 / B1)
     * @param KeyInfoBuf :  reader info buffer (name, serial, version, key version)
     * @return : key Download Request command for MSR Key Download
     */
    public  byte[] MakeRequestOfKeyDownload_USE_BYTEBUFFER_C1Reader(
            String Serial4Byte,
            String Serial10Byte,
            String EncKeiInfo,
            byte[] EncKeiInfoLen,
            byte[] KeyInfoBuf
        ) {
		int Index =0;
		int length=0;
		// Byte 1 of EncKeiInfoLen selects the format, rendered as uppercase hex such as "B0" or
		// "B1". Any other value leaves KeyVersion as zeros, writes no encrypted section and sends
		// version "EK".
		String cmdcode_para2 = String.format("%02X", EncKeiInfoLen[1] & 0xff);
        byte[] pRequest = null;
        byte[] EncDeck = new byte[EncKeiInfoLen.length];
        byte[] KeyVersion = new byte[2];				/*Key Unit 2Byte*/
        byte[] EncLen = new byte[4];
        byte[] EncodedDataBuffer1 =null;
		String EncLenStr = new String();

        switch(cmdcode_para2)
        {
        case "B1" :
            byte[] KeyDivCode = new byte[2];
            System.arraycopy("R".getBytes(), 0, KeyDivCode, 0,1);
            LogcatManager.ShowLogcat(3, "Key 구분  : "+KeyDivCode[0]);

            System.arraycopy(KeyInfoBuf,38, KeyVersion, 0, 2);
            LogcatManager.ShowLogcat(3, "Key version   : "+ FTDriverUtil.byteArrayToHexString(KeyVersion));


            // 앞의 4바이트를 건너뛴 나머지 데이터
            Index=0;
            // The first 4 bytes of the reader reply are skipped. EncDeck then holds a 4-digit
            // ASCII length followed by the encrypted data.
            for( int ii =4; ii < EncKeiInfoLen.length ; ii++) {
                EncDeck[Index] = EncKeiInfoLen[ii];
                Index++;
            }
            System.arraycopy(EncDeck, 0, EncLen, 0, 4);	//암호화된 데이터 길이 - ASCII 숫자 4자리
            LogcatManager.ShowLogcat(3, "암호화 데이터 길이 : "+FTDriverUtil.byteArrayToHexString(EncLen));
            for (byte digit : EncLen) {
                if (digit < 0x30 || digit > 0x39) {
                    throw new IllegalArgumentException("Invalid encrypted data length");
                }
            }

            length = 0;
            // Each byte was checked above to be an ASCII digit, so "0128" (0x30 0x31 0x32 0x38)
            // gives 0*1000 + 1*100 + 2*10 + 8 = 128.
            length=(EncLen[0]&0xff)-(byte)0x30;
            length*=1000;
            length+=((EncLen[1]&0xff)-(byte)0x30)*100;
            length+=((EncLen[2]&0xff)-(byte)0x30)*10;
            length+=((EncLen[3]&0xff)-(byte)0x30);

            // 고정 필드(129Byte) + 암호화 데이터가 packet 크기를 넘지 않아야 함
            if (length > EncDeck.length - 4 || length > packet.length - 129) {
                throw new IllegalArgumentException("Invalid encrypted data length");
            }

            EncodedDataBuffer1 = new byte[length];

            if( length > 9999) {
                System.arraycopy(EncDeck, 4, EncodedDataBuffer1,  0, 9999);
            } else {
                System.arraycopy(EncDeck, 4, EncodedDataBuffer1,  0, length);
            }

            EncLenStr = String.format("%04d", length);
            LogcatManager.ShowLogcat(3, "암호화 데이터   : "+ FTDriverUtil.byteArrayToHexString(EncodedDataBuffer1));
            break;

        case "B0" :
            System.arraycopy(KeyInfoBuf,38, KeyVersion, 0, 2);
            LogcatManager.ShowLogcat(3, "Key version   : "+ FTDriverUtil.byteArrayToHexString(KeyVersion));
            break;

        default:
            //Nothing...
            break;
        }

        /**<basic format>
         STX			0x02
         'I' 'S'
         Length 	- 4Byte ASCII
         Command 	D  K   1
         Version 	E  K / E C (B0)
         *: 1C
         ID 		- 10Byte
         *: 1C
         DUID 		- 10Byte
         *: 1C
         key name 	- 16Byte
         *: 1C
         'H'		- 1Byte
         *: 1C
         'R'		- 1Byte
         *: 1C
         key Version- 2Byte
         *: 1C 1C 1C 1C 1C
         B1 : Enc data Len - 4Byte, 1C, Enc data, 1C
         B0 : 1C 1C
         STM name 16Byte
         *: 1C
         STM version 16Byte
         *: 1C
         STM serial - 10Byte (from offset 2)
         *: 1C
         STM serial - 12Byte
         *: 1C
         ETX	0x03
         LRC
         **/

        byte[] stm_name = new byte[16];
        System.arraycopy(KeyInfoBuf,4, stm_name, 0, 16);
        LogcatManager.ShowLogcat(3, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString(stm_name));

        byte[] stm_date = new byte[12];
        System.arraycopy(KeyInfoBuf,20, stm_date, 0, 12);
        LogcatManager.ShowLogcat(3, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString(stm_date));

        byte[] stm_version = new byte[16];
        // Only 5 version bytes come from the reader. The remaining 11 are filled with spaces to
        // reach the fixed 16-byte field.
        System.arraycopy(KeyInfoBuf,32, stm_version, 0, 5);
        byte[] temp_version = "           ".getBytes();
        System.arraycopy(temp_version, 0, stm_version, 5,11);
        LogcatManager.ShowLogcat(3, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString(stm_version));

        packet[0] = 0x02;	//STX
        packet[1] = 0x49;	//I
        packet[2] = 0x53;	//S
        System.arraycopy(new String("0000").getBytes(), 0, packet, 3,4);			//Length : 0000
        System.arraycopy(new String("DK1").getBytes(), 0, packet, 7,3);			//Deck command
        if( cmdcode_para2.equals("B0")) {
            System.arraycopy(new String("EC").getBytes(), 0, packet, 10,2);			//Version : EC
        } else {
            System.arraycopy(new String("EK").getBytes(), 0, packet, 10,2);			//Version : EK
        }

        packet[12] = 0x1C;		//FS
        System.arraycopy( Serial10Byte.getBytes(), 0, packet, 13, 10);	//ID-10Byte
        packet[23] = 0x1C;		//FS
        System.arraycopy( Serial4Byte.getBytes(), 0, packet, 24, 10);	//DUID - 10Byte
        packet[34] = 0x1C;		//FS
        System.arraycopy( EncKeiInfo.getBytes(), 0, packet, 35, 16);	//Key Name
        packet[51] = 0x1C;		//FS
        System.arraycopy("H".getBytes(), 0, packet, 52,1);				//Key 구분
        packet[53] = 0x1C;		//FS
        System.arraycopy("R".getBytes(), 0, packet, 54,1);				//Key 구분
        packet[55] = 0x1C;		//FS
        System.arraycopy(KeyVersion, 0, packet, 56, 2);		//Key Version
        packet[58] = 0x1C;		//FS
        packet[59] = 0x1C;		//FS
        packet[60] = 0x1C;		//FS
        packet[61] = 0x1C;		//FS
        packet[62] = 0x1C;		//FS

        Index=63;
        switch (cmdcode_para2) {
            case "B1":
                // EncLenStr is always 4 digits here because the bound check above keeps length
                // under 10000.
                System.arraycopy( EncLenStr.getBytes(), 0, packet, Index, 4);	//Enc data Len
                Index+=4;
                packet[Index++] = 0x1C;		//FS
                System.arraycopy( EncodedDataBuffer1, 0, packet, Index, EncodedDataBuffer1.length);	//Enc data
                Index+=EncodedDataBuffer1.length;
                packet[Index++] = 0x1C;		//FS
                break;
            case "B0":
                packet[Index++] = 0x1C;		//FS
                packet[Index++] = 0x1C;		//FS
                break;
            default:
                //Nothing...
                break;
        }

        System.arraycopy( stm_name, 0, packet, Index, 16);	//STM name
        Index+=16;
        packet[Index++] = 0x1C;		//FS
        System.arraycopy( stm_version, 0, packet, Index, 16);		//STM version
        Index+=16;
        packet[Index++] = 0x1C;		//FS
        // The 10-byte serial field is the 12-byte reader serial with its first 2 bytes dropped.
        System.arraycopy( stm_date, 2, packet, Index, 10);	//STM serial - 10Byte
        Index+=10;
        packet[Index++] = 0x1C;		//FS
        System.arraycopy( stm_date, 0, packet, Index, 12);	//STM serial - 12Byte
        Index+=12;
        packet[Index++] = 0x1C;	//FS
        packet[Index++] = 0x03;							//ETX
        // This length includes the LRC byte that is not yet written, so it is Index + 1. It must
        // be stored before LRC() runs because the LRC covers bytes 3 to 6.
        String strLength = String.format("%04d",(Index+1));
        System.arraycopy(strLength.getBytes(), 0, packet, 3,4);//length : packet.size()

        // At this point Index points at the slot right after ETX, which becomes the LRC position.
        int LRC=LRC(packet,Index);
        byte Lrc = (byte)(LRC);
        packet[Index++] = Lrc;								//LRC

        packetLen=Index;

        pRequest =new byte[packetLen];
        System.arraycopy(packet, 0, pRequest, 0, packetLen);
        FTDriverUtil.Dmemset(EncodedDataBuffer1);
        // The shared packet buffer is zeroed after the copy, so the next call starts from an empty
        // buffer.
        FTDriverUtil.Dmemset(packet);

		return pRequest;
	}





	
	public static byte[] make2ByteLengh(int length) {
		byte[] LengthOfData = new byte[2];
        // The value is stored big-endian and bits above 16 are dropped, so 300 becomes 0x01 0x2C.
        LengthOfData[1] = (byte)length;
        LengthOfData[0] = (byte)(length >>> 8);
		return LengthOfData;
	}
	
	/** <summary>
	 *  * Calculate LRC
	 * </summary>
	 * <param name="pData"></param>
	 * <param name="Datalen"></param>
	 * <returns></returns>*/
	public static int LRC(byte[] pData, int Datalen) {
		int xLRC = 0;
		// Starting at 1 leaves STX out of the XOR. Datalen is exclusive, so the caller passes the
		// index just past ETX to include ETX but not the LRC slot.
		for (int i = 1; i < Datalen; i++) {
			xLRC ^=(int) (pData[i]&0xff);
		}
		return xLRC;
	}

	public byte[] MAKE_ISPEC_USE_MANG_BYTEBUFFER(byte[] inBuf, int length) {

		byte[] pRequest = new byte[length];
		// The last byte (the old LRC) is left out and is recomputed below after the code bytes
		// change.
		System.arraycopy(inBuf, 0, pRequest, 0, length - 1);		//마지막 1바이트(LRC) 제외
		String REQ_CODE = String.format("%c%c", pRequest[10], pRequest[11]);
		LogcatManager.ShowLogcat(3, "망취소 구분 코드 :[" + REQ_CODE + "]");


		// S0 and S1 both become S1, G2 becomes G3, and every other code becomes "11".
		if (REQ_CODE.equals("S0")) {
			pRequest[10] = (byte) 0x53;//  S
			pRequest[11] = (byte) 0x31;//  1

		} else if (REQ_CODE.equals("S1")) {
			pRequest[10] = (byte) 0x53;//  S
			pRequest[11] = (byte) 0x31;//  1

		} else if (REQ_CODE.equals("G2")) {
			pRequest[10] = (byte) 0x47;//  G
			pRequest[11] = (byte) 0x33;//  3

		} else {
			pRequest[10] = (byte) 0x31;//  1
			pRequest[11] = (byte) 0x31;//  1
		}

		// n2LRCSize ends up equal to length after the increment, so the returned array has the
		// same size as the input and ends with the new LRC.
		int n2LRCSize = length > 0 ? length - 1 : 0;
		int Lrc = LRC(pRequest, n2LRCSize);
		pRequest[n2LRCSize++] = (byte) Lrc;
		String strLength = String.format("%04d", n2LRCSize);
		System.arraycopy(strLength.getBytes(), 0, pRequest, 3, 4);//length : packet.size()

		byte[] bytEMVRequest = new byte[n2LRCSize];
		System.arraycopy(pRequest, 0, bytEMVRequest, 0, n2LRCSize);
		FTDriverUtil.Dmemset(pRequest);

		return bytEMVRequest;
	}
}
