/*
 * Keeps handlers in insertion order and calls one handler at a time; each handler forwards by
 * asking for its neighbour, so reads move toward the tail and writes toward the head.
 */
package com.pax.ecradapter.ecrcore.channelPipeline;

import com.pax.ecradapter.ecrcore.channelHandler.ChannelHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 任务管道：处理器按添加顺序排列，读从头部开始，写从尾部开始
 */
public class ChannelPipeline {

    private final List<ChannelHandler> mHandlers = new CopyOnWriteArrayList<>();

    public ChannelPipeline() {
    }

    public void addToPipeline(ChannelHandler channelHandler) {
        mHandlers.add(channelHandler);
    }

    public void fireChannelRead(Object msg) {
        read(0, msg);
    }

    public void fireTailChannelWrite(Object msg) {
        // On an empty pipeline the index is -1 and write does nothing.
        write(mHandlers.size() - 1, msg);
    }

    public void fireNextChannelRead(ChannelHandler current, Object msg) {
        // indexOf matches by equals and takes the first hit; a handler not in the list forwards
        // nothing.
        int index = mHandlers.indexOf(current);
        if (index >= 0) {
            read(index + 1, msg);
        }
    }

    public void fireNextChannelWrite(ChannelHandler current, Object msg) {
        int index = mHandlers.indexOf(current);
        // The head at index 0 forwards no write, so it is the last handler to see one.
        if (index > 0) {
            write(index - 1, msg);
        }
    }

    private void read(int index, Object msg) {
        if (index < 0 || index >= mHandlers.size()) return;
        ChannelHandler handler = mHandlers.get(index);
        // The next handler runs inside this call, so its RuntimeException is caught by its own
        // wrapper and never reaches this handler.
        try {
            handler.channelRead(msg);
        } catch (RuntimeException e) {
            handler.exceptionCaught(e);
        }
    }

    private void write(int index, Object msg) {
        if (index < 0 || index >= mHandlers.size()) return;
        ChannelHandler handler = mHandlers.get(index);
        try {
            handler.channelWrite(msg);
        } catch (RuntimeException e) {
            handler.exceptionCaught(e);
        }
    }
}
