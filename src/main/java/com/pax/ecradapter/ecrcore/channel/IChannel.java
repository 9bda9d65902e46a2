/*
 * Defines the link operations every channel must supply: opening, closing and checking the
 * connection, raw reads and writes, resetting, and reporting errors.
 */
package com.pax.ecradapter.ecrcore.channel;

public interface IChannel {
    boolean connect();

    boolean disconnect();

    boolean isConnected();

    /**
     * 读数据
     * @return 返回一个字节的byte数组 或者 返回字节数组
     */
    Object read();

    Object read(int length);

    boolean write(byte[] readWriteBuf);

    /**
     * 异常捕获
     */
    void exceptionCaught(Throwable cause);

    /**
     * 重置
     */
    void reset();

    /**
     * 回调异常
     */
    void onError(Exception exception);
}
