/*
 * Carries one ECR message: a code, a message text, a response flag, a data type, a data string and
 * a checksum of that data. The Builder derives the checksum whenever data is set, using a
 * ChecksumStrategy that defaults to SHA256ChecksumStrategy, and build copies its fields into the
 * message. Code, message and the response flag are fixed once built, while data type, data and
 * checksum can still be replaced through setters.
 */
package com.pax.ecradapter.ecrsdk.protocol.bean;

import com.pax.ecradapter.ecrsdk.protocol.checksum.ChecksumStrategy;
import com.pax.ecradapter.ecrsdk.protocol.checksum.SHA256ChecksumStrategy;

public class ECRMsg {
    private final int code;
    private final String message;
    private final boolean isResponse;
    private String dataType;
    private String data;
    private String checksum;

    public ECRMsg(Builder builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.isResponse = builder.isResponse;
        this.dataType = builder.dataType;
        this.data = builder.data;
        this.checksum = builder.checksum;

    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isResponse() {
        return isResponse;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getData() {
        return data;
    }

    /**
     * Replaces only the data; the checksum keeps its old value unless setChecksum is also called.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public static class Builder {
        private int code;
        private String message;
        private boolean isResponse = false;
        private String dataType;
        private String checksum;
        /**
         * Used by setData to derive the checksum; with a null strategy, setData leaves the
         * checksum untouched.
         */
        private ChecksumStrategy checksumStrategy = new SHA256ChecksumStrategy();
        private String data;

        public Builder() {

        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setResponse(boolean response) {
            this.isResponse = response;
            return this;
        }

        public Builder setDataType(String dataType) {
            this.dataType = dataType;
            return this;
        }

        /**
         * Setting a strategy after data recomputes the checksum, so the order of the two calls
         * does not matter. For example, setData("x") followed by setChecksumStrategy(s) ends with
         * s's checksum of "x". A null strategy keeps whatever checksum was computed earlier.
         */
        public Builder setChecksumStrategy(ChecksumStrategy checksumStrategy) {
            this.checksumStrategy = checksumStrategy;
            if (data != null) {
                setData(data);
            }
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            if (checksumStrategy != null) {
                this.checksum = checksumStrategy.getChecksum(data);
            }
            return this;
        }

        public ECRMsg build() {
            return new ECRMsg(this);
        }
    }
}
