/*
 * Stand-in for the nearby connection service's socket (not rebuilt: a device service). One end of
 * a channel between the car and the phone: what one end writes the other reads. A read after this
 * end closed ends the stream; a read after the other end closed fails like a reset connection.
 */
package com.huawei.nearbysdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class NearbySocket {
    private final NearbyDevice mRemoteDevice;
    private final int mChannel;
    private final Pipe mIn;
    private final Pipe mOut;

    private NearbySocket(NearbyDevice remoteDevice, int channel, Pipe in, Pipe out) {
        mRemoteDevice = remoteDevice;
        mChannel = channel;
        mIn = in;
        mOut = out;
    }

    /**
     * A joined pair: [0] the car's end, whose remote is the phone, [1] the phone's end.
     */
    static NearbySocket[] createPair(NearbyDevice phone, int channel) {
        Pipe toCar = new Pipe();
        Pipe toPhone = new Pipe();
        return new NearbySocket[] {new NearbySocket(phone, channel, toCar, toPhone),
            new NearbySocket(null, channel, toPhone, toCar)};
    }

    public NearbyDevice getRemoteNearbyDevice() {
        return mRemoteDevice;
    }

    public int getChannel() {
        return mChannel;
    }

    public InputStream getInputStream() {
        return mIn;
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int oneByte) throws IOException {
                write(new byte[] {(byte) oneByte}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int off, int len) throws IOException {
                mOut.put(bytes, off, len);
            }
        };
    }

    public void close() {
        mIn.close(true);
        mOut.close(false);
    }

    private static final class Pipe extends InputStream {
        private byte[] mBuffer = new byte[0];
        private boolean mIsReaderClosed;
        private boolean mIsWriterClosed;

        synchronized void put(byte[] bytes, int off, int len) throws IOException {
            if (mIsReaderClosed || mIsWriterClosed) {
                throw new IOException("socket closed");
            }
            byte[] merged = Arrays.copyOf(mBuffer, mBuffer.length + len);
            System.arraycopy(bytes, off, merged, mBuffer.length, len);
            mBuffer = merged;
            notifyAll();
        }

        synchronized void close(boolean isReader) {
            if (isReader) {
                mIsReaderClosed = true;
            } else {
                mIsWriterClosed = true;
            }
            notifyAll();
        }

        @Override
        public synchronized int read(byte[] bytes, int off, int len) throws IOException {
            while (mBuffer.length == 0) {
                if (mIsReaderClosed) {
                    return -1;
                }
                if (mIsWriterClosed) {
                    throw new IOException("connection reset by peer");
                }
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // an interrupted reader ends its stream
                    return -1;
                }
            }
            int count = Math.min(len, mBuffer.length);
            System.arraycopy(mBuffer, 0, bytes, off, count);
            mBuffer = Arrays.copyOfRange(mBuffer, count, mBuffer.length);
            return count;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int available() {
            return mBuffer.length;
        }

        @Override
        public void close() {
            close(true);
        }
    }
}
