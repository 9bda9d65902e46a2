package com.zallezo.appvpos.device.usbreader.usbmodule;

import android.util.Base64;
import android.util.Log;

import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;

public class EncMSRManager {

    private static final int BUF_SIZE    = 2048;           // 전문 버퍼 크기

    private boolean isDongleType = false;

    //------------------------------------------------------------------------------------------------

    public byte[] packet = new byte[BUF_SIZE];
    private int packetLen = 0 ;

    /**
     * Splits the reader response (org_packet) into its fields and frames them,
     * together with the given values, into the outgoing request packet.
     */
    public byte[] MAKE_ISPEC_USE_BYTEBUFFER(String trx_code, String result, String encCardTrackNum, String aesEncCardTrack2, String aesEncCardTrack3, String aesCardFirm,
                                            int cusDataLen, byte[] cusData,
                                            String company, String dateTime, String fb_code, String ic_easy_flag, String fancy_code, String track_kind, String real_mac_y_n, String tr_uq_id_base64, byte[] org_packet, String aesIC_EMV, String aesIC_EMV_multi, Boolean cp_kovan, String card_number, String response_code_multi) {

        String cardKind = result;
        String pos_date = dateTime;
        byte [] packet_zero_data = new byte[org_packet.length];

        if ( isDongleType ) {
            for ( int i = 9, j = 0 ; i < org_packet.length ; i++, j++ ) packet_zero_data[j] = org_packet[i];
        }else{
            for ( int i = 8, j = 0 ; i < org_packet.length ; i++, j++ ) packet_zero_data[j] = org_packet[i];
        }

        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 리더기 응답 전문 길이 : "+ org_packet.length);

        byte [] read_response_kind = new byte[2]; // 거래 구분 BYTE

        System.arraycopy( packet_zero_data , 0  , read_response_kind , 0  , 1 );

        LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] 거래 구분   : "+ read_response_kind[0]);

        byte[] order = new byte[2];
        System.arraycopy( packet_zero_data, 2, order , 0 , 1 );

        //flash main
        if( String.valueOf(order[0]).equals("C") ){
            if( result.equals("S0") ) cardKind = "E5";
            else if( result.equals("S1") ) cardKind = "E6";
        }

        int flag = 12;
        byte[] fb_code_fromPacket = new byte[2];
        byte[] card_num= new byte[20];
        byte[] tr_cnt = new byte[4];
        byte[] real_data_size = new byte[4];

        if ( read_response_kind[0] == ('2') ) {
            System.arraycopy( packet_zero_data, flag  , fb_code_fromPacket , 0 , 2 );
            flag += 2;
            LogcatManager.ShowLogcat(Log.DEBUG, "[EncMSRManger] FB사유 코드 : "+ FTDriverUtil.byteArrayToHexString( fb_code_fromPacket ));
        }
        System.arraycopy( packet_zero_data , flag  , card_num  , 0 , 20 );
        LogcatManager.ShowLogcat(Log.DEBUG, "마스킹 카드번호 : "+FTDriverUtil.byteArrayToHexString( card_num ) );
        flag += 20;
        flag += 5;
        System.arraycopy( packet_zero_data , flag , tr_cnt  , 0  , 4 );
        LogcatManager.ShowLogcat(Log.DEBUG, "Transaction Count : "+FTDriverUtil.byteArrayToHexString( tr_cnt ) );
        flag += 4;
        System.arraycopy( packet_zero_data , flag , real_data_size  , 0  , 4 );
        flag += 4;
        LogcatManager.ShowLogcat(Log.DEBUG, "암호화 데이터길이 : " + FTDriverUtil.byteArrayToHexString( real_data_size ));
        int aes_data_len =  ( ( real_data_size[0] & 0xFF ) - 0x30 ) *
                1000 +
                ( ( real_data_size[1] & 0xFF ) - 0x30 ) *
                100 +
                (  ( real_data_size[2] & 0xFF ) - 0x30 ) *
                10 + ( ( real_data_size[3] & 0xFF ) - 0x30 );

        byte[] aes_encrypt_data = new byte[aes_data_len];
        System.arraycopy( packet_zero_data , flag , aes_encrypt_data  , 0  , aes_data_len );
        flag += aes_data_len;

        LogcatManager.ShowLogcat(Log.DEBUG, "암호화된 카드번호 : [" + aes_data_len+"]" +FTDriverUtil.byteArrayToHexString( aes_encrypt_data) );


        byte [] pin_index  = new byte[2];
        System.arraycopy( packet_zero_data , flag  , pin_index  , 0  , 2 );
        flag += 2;
        int pin_count = ( ( pin_index[0] & 0xFF ) - 0x30 ) *
                10 +
                ( ( pin_index[1] & 0xFF )  - 0x30 );
        byte[] pin_data  = new byte[32];
        if(pin_count > 0)System.arraycopy( packet_zero_data , flag  , pin_data  , 0  , pin_count );
        flag += pin_count;

        LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 INDEX   : "+FTDriverUtil.byteArrayToHexString( pin_index ) );
        LogcatManager.ShowLogcat(Log.DEBUG, "비밀번호 DATA    : [" + pin_count + "]" );

        byte [] emv_chip_flag  = new byte[2];
        byte [] emv_chip_length  = new byte[4];
        int emvchip_len = 0;
        byte[] emvchip_read_data = null;

        if ( read_response_kind[0] == '1' || read_response_kind[0] == '5') {
            System.arraycopy( packet_zero_data, flag, emv_chip_flag, 0, 1);
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV FLAG         : " + emv_chip_flag[0]);
            flag += 1;

            System.arraycopy( packet_zero_data , flag , emv_chip_length  , 0  , 4 );
            flag += 4;
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터길이  : " + FTDriverUtil.byteArrayToHexString( emv_chip_length  ) );

            emvchip_len = ( ( emv_chip_length[0] & 0xFF ) - 0x30 ) *
                    1000 +
                    ( ( emv_chip_length[1] & 0xFF ) - 0x30 ) *
                    100 +
                    (  ( emv_chip_length[2] & 0xFF ) - 0x30 ) *
                    10 +
                    ( ( emv_chip_length[3] & 0xFF ) - 0x30 );
            emvchip_read_data = new byte[emvchip_len];
            System.arraycopy( packet_zero_data, flag , emvchip_read_data, 0 , emvchip_len );
            flag += emvchip_len;
            LogcatManager.ShowLogcat(Log.DEBUG, "EMV 데이터["+Integer.toString( emvchip_len )+"] : "+FTDriverUtil.byteArrayToHexString( emvchip_read_data ));
        }

        byte[]  rdr_name  = new byte[16] ;
        byte[]  rdr_ver  = new byte[16] ;
        byte[]  rdr_serial  = new byte[10] ;

        System.arraycopy( packet_zero_data , flag + 0  , rdr_name  , 0  , 16 );
        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 이름      : "+FTDriverUtil.byteArrayToHexString( rdr_name ) );
        System.arraycopy( packet_zero_data , flag + 16 , rdr_ver  , 0  , 16 );
        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 버전      : "+FTDriverUtil.byteArrayToHexString( rdr_ver ) );
        System.arraycopy( packet_zero_data , flag + 32 , rdr_serial  , 0  , 10 );
        LogcatManager.ShowLogcat(Log.DEBUG, "리더기 시리얼    : "+FTDriverUtil.byteArrayToHexString( rdr_serial ) );

        int fbCode = 0;
        if ( read_response_kind[0] == ('2') ) {
            fbCode = ( ( fb_code_fromPacket[0] & 0xFF ) - 0x30 ) * 10 + ( ( fb_code_fromPacket[1] & 0xFF ) - 0x30 );
        }

        String temp = "";
        switch(cardKind) {
            case "S0":  //magnetic main
                temp = read_response_kind[0] == ('1') || read_response_kind[0] == ('5')  ? (order[0] == ('C') ? "E5" : "S0") :(	fbCode > 0 ? (order[0] == ('C') ? "E5" :  "S0"): (order[0] == ('C') ? "E1" : "10"));
                break;
            case "S1":  //magnetic sub
                temp = read_response_kind[0] == ('1') || read_response_kind[0] == ('5')? (order[0] == ('C') ? "E6" : "S1") :(fbCode > 0 ? (order[0] == ('C') ? "E6" :  "S1"): (order[0] == ('C') ? "E2" : "11"));
                break;
            default:
        }

        packet[0] = ( 0x02 );
        packet[1] = ( 'I' );
        packet[2] = (byte) (read_response_kind[0] == ('1') || read_response_kind[0] == ('5')? 'I': fbCode>0?'I':'S');
        flag = 3;
        byte[] proc_zero = "0000".getBytes();
        System.arraycopy( proc_zero , 0  , packet ,flag, proc_zero.length );
        flag += proc_zero.length;
        byte[] filed_dk1 = "DK1".getBytes();
        System.arraycopy( filed_dk1, 0  , packet ,flag, filed_dk1.length );
        flag += filed_dk1.length;
        byte[] response_code = temp.getBytes();
        System.arraycopy( response_code, 0  , packet ,flag, 2 );
        flag += 2;
        packet[flag++] = (0x1C);

        // DKEI
        byte[] dkei = trx_code.getBytes();
        System.arraycopy( dkei, 0  , packet ,flag, 10 );
        flag += 10;
        packet[flag++] = (0x1C);
        packet[flag++] = ('E');

        //DKER	암호화 안된 마스킹카드번호
        System.arraycopy( card_num, 0  , packet , flag, card_num.length );
        flag += card_num.length;

        System.arraycopy( tr_cnt, 0  , packet , flag, tr_cnt.length );
        flag += tr_cnt.length;

        System.arraycopy( real_data_size, 0  , packet , flag, real_data_size.length );
        flag += real_data_size.length;//DKET

        System.arraycopy( aes_encrypt_data, 0  , packet , flag, aes_encrypt_data.length );
        flag += aes_encrypt_data.length;
        packet[flag++] = (0x1C);

        byte[] card_firm = aesCardFirm.getBytes();
        System.arraycopy( card_firm, 0  , packet ,flag, 2 );
        flag += 2;
        packet[flag++] = (0x1C);

        System.arraycopy( encCardTrackNum.getBytes(), 0  , packet ,flag, encCardTrackNum.length() );
        flag += encCardTrackNum.length();
        packet[flag++] = (0x1C);

        System.arraycopy( fb_code.getBytes(), 0  , packet ,flag, fb_code.length() );
        flag += fb_code.length();
        packet[flag++] = (0x1C);

        System.arraycopy( ic_easy_flag.getBytes(), 0  , packet ,flag, ic_easy_flag.length() );
        flag += ic_easy_flag.length();
        packet[flag++] = (0x1C);

        if ( cardKind .equals("S1") ) {
            System.arraycopy( aesEncCardTrack2.getBytes(), 0  , packet , flag, aesEncCardTrack2.length() );
            flag += aesEncCardTrack2.length();
        }
        packet[flag++] = (0x1C);
        if ( cardKind .equals("S1") ) {
            System.arraycopy( aesEncCardTrack3.getBytes(), 0  , packet , flag, aesEncCardTrack3.length() );
            flag += aesEncCardTrack3.length();
        }
        packet[flag++] = (0x1C);
        if (aesIC_EMV_multi.isEmpty() == false && order[0] == ('C') ) {
            System.arraycopy(aesIC_EMV_multi.getBytes(), 0, packet, flag, aesIC_EMV_multi.length());
            flag += aesIC_EMV_multi.length();
        }
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);
        byte swipe_action = ('G');
        switch(  track_kind ) {
            case "S2" :
            case "Z2" : swipe_action = ('F');break;
            case "S3" : swipe_action = ('E');break;
            default : break;
        }
        // SWPC
        packet[flag++] = (swipe_action);
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);
        packet[flag++] = (0x1C);

        //추가 유저 데이터 추가 암호화 된 데이터 MOBI
        if ( cusDataLen > 0 ) {
            String cusSize = String.format("%04d",(cusDataLen+5));
            System.arraycopy( cusSize.getBytes(), 0, packet, flag, 4);
            flag += 4;
        }

        // 1C
        packet[flag++] = (0x1C);

        if ( cusDataLen > 0 ) {
            byte[] appType = "KOVN2".getBytes();
            System.arraycopy(appType, 0, packet, flag, appType.length);
            flag += appType.length;

            System.arraycopy( cusData, 0, packet, flag, cusDataLen );
            flag += cusDataLen;
        }
        //1C
        packet[flag++] = (0x1C);

        //BM03
        byte[] bm03 = "OITR".getBytes();
        System.arraycopy( bm03, 0  , packet ,flag, bm03.length );
        flag += bm03.length;
        //DATE
        byte[] current_Date = pos_date.getBytes();
        System.arraycopy( current_Date, 0  , packet ,flag, 6 );
        flag += 6;
        //1C
        packet[flag++] = (0x1C);
        //TRID
        packet[flag++] = (0x1C);
        if(aesIC_EMV.length()==2) {
            if ( aesIC_EMV.equals("GE") ) {
                byte [] sGE = aesIC_EMV.getBytes();
                System.arraycopy( sGE, 0  , packet ,flag, 2 );
                flag += 2;
            }
        }
        //1C
        packet[flag++] = (0x1C);
        //1C
        packet[flag++] = (0x1C);
        //fb10
        packet[flag++] = (0x1C);
        if ( fbCode > 0 ) {
            byte [] fb = "F".getBytes();
            System.arraycopy( fb, 0  , packet ,flag, fb.length );
            flag += fb.length;
        }
        //1C
        packet[flag++] = (0x1C);
        //1C
        packet[flag++] = (0x1C);
        //emv chip std 성공및 fail
        if ( ( read_response_kind[0] == ('5') )  ) {
            if ( emv_chip_flag[0] == ('T') ) {
                byte [] emv_chip = "T".getBytes();
                System.arraycopy( emv_chip, 0  , packet ,flag, emv_chip.length );
                flag += emv_chip.length;
            } else {
                byte [] emv_chip = "N".getBytes();
                System.arraycopy( emv_chip, 0  , packet ,flag, emv_chip.length );
                flag += emv_chip.length;
            }
        }
        //1C
        packet[flag++] = (0x1C);

        //A
        packet[flag++] = ('A');
        //1C
        packet[flag++] = (0x1C);
        // 비밀번호 index 값
        System.arraycopy( pin_index , 0  , packet , flag, pin_index.length);
        flag += pin_index.length;
        // 비밀번호 데이터
        if(pin_count > 0){
            System.arraycopy( pin_data , 0  , packet , flag, pin_count);
            flag += pin_count;
        }

        if ( ( read_response_kind[0] == ('1') || read_response_kind[0] == ('5') ) ) {
            System.arraycopy( emv_chip_flag, 0, packet, flag, 1 );
            System.arraycopy( emv_chip_length , 0  , packet , flag+1, 4 );
            flag += 1;
            flag += 4;
            System.arraycopy( emvchip_read_data,  0, packet, flag, emvchip_len );
            flag += emvchip_len;
        }else if(fbCode > 0){
            //V0000
            byte[] chip_data = "V0000".getBytes();
            System.arraycopy( chip_data,  0, packet, flag, chip_data.length );
            flag += chip_data.length;
        }

        //1C
        packet[flag++] = (0x1C);
        //1C
        packet[flag++] = (0x1C);
        //1C

        packet[flag++] = (0x1C);

        //Bitmask 6개 고정
        int filed_cnt = 0;
        String ckecing_time = "";

        //FB10 SUPPORT
        if ( fbCode > 0 )filed_cnt+=1;

        if ( real_mac_y_n .equals("Y") )filed_cnt+=1;

        if( tr_uq_id_base64.length() > 0 ){
            filed_cnt+=1;
            if( response_code_multi != null && response_code_multi.length() > 0 ){filed_cnt+=1;}
        }

        if ( cp_kovan ){
            filed_cnt+=1;
            if ( card_number.length() > 0 ){
                filed_cnt+=1;
            }
        }

        filed_cnt = filed_cnt+6;
        ckecing_time = String.format("%02d",filed_cnt);
        byte[] filed_count = ckecing_time.getBytes();
        System.arraycopy( filed_count, 0  , packet ,flag, filed_count.length );
        flag += filed_count.length;
        packet[flag++] = (0x1C);

        //CT02
        byte[] aes256CBC = "CT02".getBytes();
        System.arraycopy( aes256CBC, 0  , packet ,flag, aes256CBC.length );
        flag += aes256CBC.length;
        packet[flag++] = (0x1C);
        //TF01
        byte[] filed_tf = "TF".getBytes();
        System.arraycopy( filed_tf, 0  , packet ,flag, filed_tf.length );
        flag += filed_tf.length;

        System.arraycopy( fancy_code.getBytes(), 0  , packet ,flag, fancy_code.length() );
        flag += fancy_code.length();
        //C
        packet[flag++] = (0x1C);

        //SN00
        byte[] filed_sn = "SN00".getBytes();
        System.arraycopy( filed_sn, 0  , packet ,flag, filed_sn.length );
        flag += filed_sn.length;

        //handsrial
        System.arraycopy( rdr_serial , 0  , packet , flag, rdr_serial.length );
        flag += rdr_serial.length;
        packet[flag++] = (0x1C);

        //CP
        if ( cp_kovan ){
            byte[] filed_cp = "ILM".getBytes();
            System.arraycopy( filed_cp, 0  , packet ,flag, filed_cp.length );
            flag += filed_cp.length;
            byte[] cardNum_cp = String.format("%08d",Long.parseLong(encCardTrackNum)).getBytes();
            System.arraycopy( cardNum_cp, 0  , packet ,flag, 8 );
            flag += 8;
            packet[flag++] = (0x1C);
            //CP
            if ( card_number.length() > 0 ){
                byte[] cp_ids = "CP".getBytes();
                System.arraycopy( cp_ids, 0  , packet ,flag, cp_ids.length );
                flag += cp_ids.length;
                System.arraycopy( card_number.getBytes(), 0  , packet ,flag, card_number.length() );
                flag += card_number.length();
                packet[flag++] = (0x1C);
            }
        }
        //BN
        byte[] filed_bn = "BN".getBytes();
        System.arraycopy( filed_bn, 0  , packet ,flag, filed_bn.length );
        flag += filed_bn.length;
        if(company.length() > 0){
            byte[] filed_bank_name = company.getBytes();
            System.arraycopy( filed_bank_name, 0  , packet ,flag, 10 );
            flag += 10;
        }

        //C
        packet[flag++] = (0x1C);

        //KSC
        byte[] filed_ksc = "KSC".getBytes();
        System.arraycopy( filed_ksc, 0  , packet ,flag, filed_ksc.length );
        flag += filed_ksc.length;
        //C
        packet[flag++] = (0x1C);

        //TA
        byte[] filed_ta = "TA".getBytes();
        System.arraycopy( filed_ta, 0  , packet ,flag, filed_ta.length );
        flag += filed_ta.length;
        //
        System.arraycopy( rdr_name  , 0  , packet , flag, 12 );
        flag += 12;
        System.arraycopy( rdr_ver, 0  , packet ,flag, 4 );
        flag += 4;

        byte[] filed_application = Constants.AppName.getBytes();
        System.arraycopy( filed_application, 0  , packet ,flag,  Constants.AppName.length());
        flag += Constants.AppName.length();
        packet[flag++] = (0x1C);

        //FB10
        if ( fbCode > 0 ) {

            fb_code = "FB"+String.format("%02d",fbCode);
            byte[] filed_fb = fb_code.getBytes();
            System.arraycopy( filed_fb, 0  , packet ,flag, 4);
            flag += 4;
            packet[flag++] = (0x1C);
        }

        if ( real_mac_y_n .equals("Y") ) {
            byte[] filed_mac = "MB00".getBytes();
            System.arraycopy( filed_mac, 0  , packet ,flag, filed_mac.length );
            flag += filed_mac.length;
            packet[flag++] = (0x1C);
        }

        if( tr_uq_id_base64.length() > 0 ) {
            //유니크 ID
            byte[] filed_unique_id = "UNQ".getBytes();
            System.arraycopy( filed_unique_id, 0  , packet ,flag, filed_unique_id.length );
            flag += filed_unique_id.length;

            byte[] filed_unique_id_val = Base64.decode( tr_uq_id_base64 ,Base64.NO_WRAP);

            System.arraycopy( filed_unique_id_val, 0  , packet ,flag, filed_unique_id_val.length );
            flag += filed_unique_id_val.length;

            packet[flag++] = (0x1C);
            if ( response_code_multi != null && response_code_multi.length() > 0 ) {
                byte[] filed_mac_val = "MAC".getBytes();
                System.arraycopy( filed_mac_val, 0  , packet ,flag, filed_mac_val.length);
                flag += filed_mac_val.length;

                System.arraycopy( response_code_multi.getBytes(), 0  , packet ,flag, response_code_multi.length());
                flag += response_code_multi.length();
                packet[flag++] = (0x1C);
            }
        }
        //ETX
        packet[flag++] = (0x03);

        // 전체 길이 = ETX 까지 + LRC 1 byte
        String pos_value = String.format("%04d",flag+1);

        byte[] pos_len = pos_value.getBytes();
        System.arraycopy( pos_len, 0  , packet ,3, pos_len.length);

        byte crc = (byte)LRC( packet, flag );


        packet[flag] = crc;

        packetLen = flag+1;

        byte [] result1 = new byte[packetLen];
        System.arraycopy(packet, 0, result1, 0, packetLen);

        FTDriverUtil.Dmemset(packet_zero_data);
        FTDriverUtil.Dmemset(card_num);
        FTDriverUtil.Dmemset(aes_encrypt_data);
        FTDriverUtil.Dmemset(emvchip_read_data);
        FTDriverUtil.Dmemset(packet);
        return result1;
    }


}
