package com.android.streamingengine.Bytedance;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Puts an SEI NAL unit (user data unregistered, payload type 5) holding the given bytes in front of
 * an Annex B frame.
 */
public class SeiUtils {
    private static final int SEI_TYPE_USER_DATA_UNREGISTERED = 5;

    public static ByteBuffer getAVCSei(ByteBuffer sei, ByteBuffer frame) {
        return build(new byte[]{0x06}, sei, frame);
    }

    /**
     * Prefix SEI, NAL type 39, layer 0, temporal id 1.
     */
    public static ByteBuffer getHEVCSei(ByteBuffer sei, ByteBuffer frame) {
        return build(new byte[]{(byte) (39 << 1), 0x01}, sei, frame);
    }

    private static ByteBuffer build(byte[] nalHeader, ByteBuffer sei, ByteBuffer frame) {
        ByteBuffer payload = sei.duplicate();
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        rbsp.write(SEI_TYPE_USER_DATA_UNREGISTERED);
        int size = payload.remaining();
        for (; size >= 0xFF; size -= 0xFF) {
            rbsp.write(0xFF);
        }
        rbsp.write(size);
        while (payload.hasRemaining()) {
            rbsp.write(payload.get());
        }
        rbsp.write(0x80); // rbsp_trailing_bits

        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0);
        nal.write(0);
        nal.write(0);
        nal.write(1);
        nal.write(nalHeader, 0, nalHeader.length);
        int zeros = 0;
        for (byte b : rbsp.toByteArray()) {
            // emulation prevention: no 00 00 followed by 00..03 inside the NAL
            if (zeros == 2 && (b & 0xFF) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }

        ByteBuffer data = frame.duplicate();
        ByteBuffer out = ByteBuffer.allocateDirect(nal.size() + data.remaining());
        out.put(nal.toByteArray()).put(data);
        out.flip();
        return out;
    }
}
