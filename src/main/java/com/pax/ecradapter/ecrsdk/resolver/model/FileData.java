/*
 * Plain beans converted by Gson; SenderUtils sends Request as the data of a file request, so the
 * field names are the JSON keys.
 */
package com.pax.ecradapter.ecrsdk.resolver.model;

/**
 * File transfer header ("file" data type) and the receiver's answer.
 */
public class FileData {

    public static class Request {
        private String srcPath;
        private String destPath;
        private int length;
        private int frameSize;

        public String getSrcPath() {
            return srcPath;
        }

        public String getDestPath() {
            return destPath;
        }

        public int getLength() {
            return length;
        }

        /**
         * length is the only Request field with a setter; the other fields are read-only in code.
         */
        public void setLength(int length) {
            this.length = length;
        }

        public int getFrameSize() {
            return frameSize;
        }
    }

    public static class Response {
        private int rspCode;
        private String rspMsg;

        public void setRspCode(int rspCode) {
            this.rspCode = rspCode;
        }

        public void setRspMsg(String rspMsg) {
            this.rspMsg = rspMsg;
        }
    }
}
