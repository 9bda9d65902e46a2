/*
 * Compresses raw input bytes with a run-length scheme, then escapes low control bytes, and keeps
 * the escaped bytes plus their uppercase hex text. kovan_compress runs Compress_kovan over the
 * first 1024 input bytes into a local buffer, and passes that result to Escape_kovan, which writes
 * into escape_buf. It then appends each escaped byte to SignHexString as two hex digits.
 * rtn_SignByte and rtn_hString return those results, so they reflect data only after
 * kovan_compress has run.
 */
package com.zallezo.bmpComp;

public class kovan_comp {
	private String SignHexString = new String();
	private byte[] escape_buf = new byte[3000];
	
	public String rtn_hString() {
		return SignHexString;
	}
	
	public byte[] rtn_SignByte() {
		return escape_buf;
	}
	
	public int kovan_compress(byte[] SigRaw) {
		int ComLen, EscLen;
		byte[] compress_buf = new byte[2000];
		
		int Tot;
		
		ComLen 	= Compress_kovan(compress_buf, SigRaw, 1024);
		EscLen 	= Escape_kovan( escape_buf, compress_buf, ComLen);
		
		Tot		= EscLen;
		
		for(int i=0; i<Tot; i++)
		{
			SignHexString += String.format("%02X", (byte)escape_buf[i]);
		}
		
		
		return Tot;
	}
	
	public int Escape_kovan(byte[] target, byte[] source, int len)
	{
		int pr = 0, pw = 0;
				
		for(pr = 0; pr < len; pr++)
		{
			// Java bytes are signed, so values 0x80 to 0xFF are negative and pass through
			// unchanged. Only 0 to 31 are escaped, e.g. 0x05 becomes 0x23 0x45.
			if((source[pr] <= 31) && (source[pr] >= 0))//0~31 값은 0x23 뒤에 0x40과 XOR한 값으로
			{
				target[pw++] = 0x23;
				target[pw++] = (byte)(source[pr]^0x40) ;
			}
			else if(source[pr] == 0x23) //#(35)도 0x23 뒤에 0x40과 XOR한 값으로
			{
				target[pw++] = 0x23;
				target[pw++] = (byte)(source[pr]^0x40) ;
			}
			else
			{
				target[pw++] = source[pr];
			}
		}
		
		return pw;
	}
	
	public int Compress_kovan(byte[] target, byte[] source, int len)
	{
		byte temp;
		int pr, pw;
		int cnt, startnum;
		
		pr		= cnt	= startnum	= 0;
		// Reads source[0] unconditionally, so the input must hold at least one byte and at least
		// len bytes overall.
		temp	= source[0];
		pw		= 0;
		cnt		= 1;
		
		for(pr=1; pr< len; pr++)
		{
			if(temp == source[pr])
			{
				cnt++;			  //같은 값이 몇 개인지 셈
			}
			else
			{
				// Runs of four or more equal bytes become 'U' (0x55), count, value. For example,
				// 300 zero bytes give 'U' FF 00 'U' 2D 00, since 300 - 255 = 45.
				if(cnt >= 4)   	  //4개 이상부터 채택
				{
					target[pw++] = 'U';
					
					while(cnt > 0)
					{
						if(cnt > 255)
						{
							target[pw++] = (byte)0x0FF;
								
							target[pw++] = source[startnum];
							
							cnt = cnt - 255;
							
							target[pw++] = (byte)0x55;
						}
						else
						{
							target[pw++] = (byte)cnt;
							target[pw++] = source[startnum];
							
							break;
						}
					}
				}
				else
				{
					
					for(int i = startnum; i < ((cnt)+startnum); i++)
					{
						// A literal 0x55 is followed by a 0 byte, which keeps it from reading as a
						// run marker.
						if(source[startnum]==0x55)
						{
							target[pw++] = source[i];
							target[pw++] = 0;
						}
						else
						{
							target[pw++] = source[i];
						}
					}
				}
				
				temp		= source[pr];
				cnt			= 1;
				startnum	= pr;				
			}
		}
		
		// Flushes the final run, which the loop never emits because it writes a run only when the
		// value changes.
		if(cnt >= 4)
		{
			target[pw++] = 'U';
			
			while(cnt > 0)
			{
				if(cnt > 255)
				{
					target[pw++] = (byte)0x0FF;
					
					target[pw++] = source[startnum];
					
					cnt = cnt - 255;
					
					target[pw++] = (byte)0x55;
				}
				else
				{
					target[pw++] = (byte)cnt;
					target[pw++] = source[startnum];
					
					break;
				}
			}
		}
		else
		{
			
			for(int i = startnum; i < ((cnt) + startnum); i++)
			{
				if(source[startnum]==0x55)
				{
					target[pw++] = source[i];
					target[pw++] = 0;
				}
				else
				{
					target[pw++] = source[i];
				}
			}
				
		}

		return pw;
	}

}
