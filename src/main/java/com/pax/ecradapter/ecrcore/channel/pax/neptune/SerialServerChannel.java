/*
 * Serial channel that tries the builder's serial port, defaulting to COM1, and falls back to COM2
 * when that connect fails. The fallback lives in an ICommChooser passed to NeptuneChannel, whose
 * connect() calls it after the first comm is built and configured.
 */
package com.pax.ecradapter.ecrcore.channel.pax.neptune;

import com.pax.dal.IComm;
import com.pax.dal.IDAL;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;
import com.pax.ecradapter.ecrcore.ECRAdapterServer;
import com.pax.ecradapter.ecrcore.utils.LogUtil;

/**
 * 因为机型之间的差异，connect串口通道时需要做兼容：COM1连接失败时改用COM2；
 */
public class SerialServerChannel extends NeptuneChannel {

    private static final String TAG = "SerialServerChannel";
    public SerialServerChannel(ECRAdapterServer.Builder builder) {
        super(builder.getSerialCommPort() == null ? EUartPort.COM1 : builder.getSerialCommPort(), new ICommChooser() {
			@Override
			public IComm getComm(IComm comm, IDAL dal, UartParam param, int connectTimeout, int readTimeout, int writeTimeout) {
				try {
					comm.connect();
				} catch (CommException e) {
					LogUtil.i(TAG, "COM1 connect fail");
					try {
						// This changes the same UartParam object the caller passed in, so
						// afterwards that param also names COM2.
						param.setPort(EUartPort.COM2);
						comm = dal.getCommManager().getUartComm(param);
						comm.setConnectTimeout(connectTimeout);
						comm.setRecvTimeout(readTimeout);
						comm.setSendTimeout(writeTimeout);
						comm.connect();
						LogUtil.i(TAG, "COM2 connect success");
					} catch (CommException e1) {
						// If COM2 also fails, its CommException reaches the catch in
						// NeptuneChannel.connect, which reports it and returns false.
						throw sneakyThrow(e1);
					}
				}
				return comm;
			}
		}, builder);
    }

    // 接口未声明CommException，原样抛出给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
