package com.torrotix.air.securedata;

/**
 * A body with the header and MAC that {@link EnvelopeCodec} seals it with. Before encoding and
 * after decoding the body is the plain text; in between it is the cipher text.
 */
public class Envelope {

    /**
     * What the codec needs, besides the secret, to open the body again.
     */
    public static class Header {
        private String cryptoSuite;
        private byte[] initializationVector;
        private long timestamp;

        public String getCryptoSuite() {
            return cryptoSuite;
        }

        public void setCryptoSuite(String cryptoSuite) {
            this.cryptoSuite = cryptoSuite;
        }

        public byte[] getInitializationVector() {
            return initializationVector;
        }

        public void setInitializationVector(byte[] initializationVector) {
            this.initializationVector = initializationVector;
        }

        /**
         * @return when the body was sealed, in milliseconds since the epoch
         */
        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    private final Header header = new Header();
    private byte[] body;
    private byte[] hmac;

    public Envelope(byte[] body) {
        this.body = body;
    }

    public Header getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] getHMAC() {
        return hmac;
    }

    public void setHMAC(byte[] hmac) {
        this.hmac = hmac;
    }
}
