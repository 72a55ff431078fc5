/*
 * Holds one video frame of the streaming pipeline in a mutable object and converts it to and from
 * the RTC engine's frame types. getRtcVideoFrame turns a contiguous CPU buffer (I420 or NV12) or a
 * GL texture (2D or OES) into an engine VideoFrame, slicing the buffer into planes.
 * getRtcVideoEncodedFrame wraps an H.264 or HEVC payload, with SEI built from extentData when
 * present. getGameVideoFrame works in the other direction, taking plane references from an engine
 * VideoFrame. Callers fill the public fields before converting; timestamp is kept in nanoseconds
 * and sent to the engine in microseconds.
 */
package com.android.streamingengine.Bytedance;

import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.android.cloudgame.utils.log.ALogUtil;
import com.ss.bytertc.engine.data.VideoCodecType;
import com.ss.bytertc.engine.data.VideoPictureType;
import com.ss.bytertc.engine.data.VideoPixelFormat;
import com.ss.bytertc.engine.data.VideoRotation;
import com.ss.bytertc.engine.mediaio.RTCEncodedVideoFrame;
import com.ss.bytertc.engine.video.VideoFrame;
import com.ss.bytertc.engine.video.builder.CpuBufferVideoFrameBuilder;
import com.ss.bytertc.engine.video.builder.GLTextureVideoFrameBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GameVideoFrame {
    static final  String TAG = "GameVideoFrame";
    /**
     * Values stored in format. getRtcVideoFrame accepts only I420, NV12, TEXTURE_2D and
     * TEXTURE_OES, and getRtcVideoEncodedFrame sets a codec type only for AVC and HEVC.
     */
    public interface PixelFormat {
        int RGBA = 0; // RGBA one plane
        int I420 = 1; // YUV I420 three plane
        int NV12 = 2; // YUV NV12 two plane
        int NV21 = 3;
        int AVC  = 4; // avc video / hevc video;
        int HEVC = 5;
        int TEXTURE_2D = 10;
        int TEXTURE_OES = 11;
    }

    public enum GameVideoCodecType {
        VIDEO_CODEC_TYPE_UNKNOWN(0),
        VIDEO_CODEC_TYPE_H264(1),
        VIDEO_CODEC_TYPE_H265(2),
        ;

        /**
         * The -1 initializer is always replaced by the constructor argument.
         */
        int value = -1;
        GameVideoCodecType(int value) {
            this.value = value;
        }
        public  int value()
        {
            return value;
        }
        /**
         * Linear search over the constants; an id with no match, such as 3, yields null, so
         * callers must check the result before use.
         */
        public static GameVideoCodecType fromId(int value) {
            for(GameVideoCodecType e : values()) {
                if(e.value() == value) {
                    return e;
                }
            }
            return null;
        }
    }

    //common
    public int format;
    public int width;
    public int height;
    /**
     * Numeric rotation id passed to VideoRotation.fromId on every conversion; getGameVideoFrame
     * fills it from the engine's VideoRotation.value(), so both directions use the same numbering.
     */
    public int rotation;
    /**
     * Row length in bytes of the Y plane in buffer; getRtcVideoFrame derives every plane size and
     * chroma stride from this and height, not from width.
     */
    public int stride;
    /**
     * Stays -1 until getGameVideoFrame sets it from the engine frame, where it then sizes
     * dataOfPlanes and strideOfPlanes.
     */
    public int planes = -1;     // num of planes

    /**
     *  0 none key frame
     *  1 key frame
     */
    public int frameType = 0;
    /**
     * Per-plane views filled only by getGameVideoFrame; entry i pairs with strideOfPlanes[i]. The
     * conversions to engine frames read buffer instead.
     */
    public ByteBuffer[] dataOfPlanes = null;   // planes data
    public int[] strideOfPlanes = null;        // planes data stride
    /**
     * Capture time in nanoseconds, converted with TimeUnit.toMicros, which truncates: for example
     * 33366667 ns becomes 33366 µs.
     */
    public long timestamp;
    /**
     * One contiguous buffer: the raw planes laid out back to back for I420 and NV12, or the
     * encoded bitstream for AVC and HEVC. getRtcVideoFrame moves its position and limit while
     * slicing and restores them to 0 and capacity afterwards.
     */
    public ByteBuffer buffer;

    /**
     * Passed to the engine as external data info on raw and texture frames; on encoded frames a
     * non-null value makes the payload come from SeiUtils instead of buffer alone.
     */
    public ByteBuffer extentData;


    // texture 2D
    public float []transform;
    public int textureId;


    //texture_oes
    public int glTarget;
    /**
     * GL context that owns textureId, given to both texture builders.
     */
    public EGLContext eglContext14 = null;

    // operation log
    public long captureElapse;

    // cuda
    public  long cuCtx;
    public  long cuArray;

    //for sei
    public long mSeiDetectId = 0;

    //for pod detection
    public long mPodRecvDetectNano = 0;
    public long mPodCapFrameNano = 0;
    public long mPodPushFrameNano = 0;
    public long mPodRgb2YuvBeginNano = 0;
    public long mPodRgb2YuvEndNano = 0;
    public long mPodCapFrameIndex = 0;
    public int mFrameDetectionAlgo = 0;

    public GameVideoFrameRecycle frameRecycle = null;

    public long convertElapse;
    public List<OpInfo> mOpList = new ArrayList<OpInfo>();

    /**
     * Chooses the builder from format; any other value, including RGBA, NV21, AVC and HEVC, ends
     * in IllegalArgumentException. buffer.limit also throws IllegalArgumentException if buffer is
     * smaller than a computed plane end.
     */
    public  VideoFrame getRtcVideoFrame() throws  IllegalArgumentException {
        VideoFrame rtcVideoFrame;
        // multi plane
        if(format == PixelFormat.I420) {
            // Reset to the whole buffer before slicing, whatever position and limit an earlier
            // reader left.
            buffer.position(0);
            buffer.limit(buffer.capacity());
            CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.I420);
            // Plane sizes for contiguous I420: Y is stride*height, and U and V are a quarter of
            // that each, at half the stride. With stride 1280 and height 720, Y spans 0..921600, U
            // spans 921600..1152000, and V runs from 1152000 to capacity.
            int sizeY = stride * height;
            int sizeQ = sizeY / 4;
            int strideY = stride;
            int strideU = stride /2;
            int strideV = stride / 2;

            // Each slice shares content with buffer and covers only position..limit at the moment
            // of the call, so both must be set before every slice().
            buffer.position(0);
            buffer.limit(sizeY);
            ByteBuffer bufferY = buffer.slice();

            buffer.limit(sizeY + sizeQ);
            buffer.position(sizeY);
            ByteBuffer bufferU = buffer.slice();

            buffer.limit(buffer.capacity());
            buffer.position(sizeY + sizeQ);
            ByteBuffer bufferV = buffer.slice();
            // Restores the full window so later users of buffer, such as a repeated conversion,
            // see the whole frame.
            buffer.position(0);
            buffer.limit(buffer.capacity());

            builder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, bufferY)
                    .setPlaneStride(0, strideY)
                    .setPlaneData(1, bufferU)
                    .setPlaneStride(1, strideU)
                    .setPlaneData(2, bufferV)
                    .setPlaneStride(2, strideV)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

            rtcVideoFrame = builder.build();
        } else if(format == PixelFormat.NV12) {
            CpuBufferVideoFrameBuilder builder = new CpuBufferVideoFrameBuilder(VideoPixelFormat.NV12);
            int sizeY = stride * height;
            int strideY = stride;
            // NV12 stores U and V interleaved in one plane, so its stride equals the Y stride: at
            // stride 1280 one chroma row holds 640 UV pairs. The UV slice runs from sizeY to
            // capacity.
            int strideUV = stride;
            buffer.position(0);
            buffer.limit(sizeY);
            ByteBuffer bufferY = buffer.slice();

            buffer.position(sizeY);
            buffer.limit(buffer.capacity());
            ByteBuffer bufferUV = buffer.slice();

            buffer.position(0);
            buffer.limit(buffer.capacity());

            builder.setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setExternalDataInfo(extentData)
                    .setPlaneData(0, bufferY)
                    .setPlaneStride(0, strideY)
                    .setPlaneData(1, bufferUV)
                    .setPlaneStride(1, strideUV)
                    .setReleaseCallback(new Runnable() {
                        @Override
                        public void run() {
                            ALogUtil.i(TAG, "release buffer");
                        }
                    });

            rtcVideoFrame = builder.build();
        } else if(format == PixelFormat.TEXTURE_OES) {
            //create sync object
            long glSync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

            GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_OES);
            builder.setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp))
                    .setGLSync(glSync);

            rtcVideoFrame =  builder.build();
        } else if(format == PixelFormat.TEXTURE_2D) {
            // Same fields as the OES branch, built without a GL sync object.
            GLTextureVideoFrameBuilder builder = new GLTextureVideoFrameBuilder(VideoPixelFormat.TEXTURE_2D);
            builder.setEGLContext(eglContext14)
                    .setTextureID(textureId)
                    .setTextureMatrix(transform)
                    .setExternalDataInfo(extentData)
                    .setWidth(width)
                    .setHeight(height)
                    .setRotation(VideoRotation.fromId(rotation))
                    .setTimeStampUs(TimeUnit.NANOSECONDS.toMicros(timestamp));

            rtcVideoFrame =  builder.build();
        } else {
            throw  new IllegalArgumentException("not support pixel format");
        }

        return rtcVideoFrame;
    }

    /**
     * Decode time is set equal to presentation time, and frameType 0 or 1 is passed through
     * VideoPictureType.fromId.
     */
    public RTCEncodedVideoFrame getRtcVideoEncodedFrame() {
        long timestampUs = TimeUnit.NANOSECONDS.toMicros(timestamp);
        long timestampDtsUs = timestampUs;
        VideoCodecType videoCodecType = null;
        switch (format) {
            case GameVideoFrame.PixelFormat.AVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_H264;
                // When extentData is present, the payload is what SeiUtils builds from extentData
                // and buffer, not buffer itself.
                if (extentData != null) {
                    return new RTCEncodedVideoFrame(
                            SeiUtils.getAVCSei(extentData, buffer),
                            timestampUs, timestampDtsUs,
                            width, height,
                            videoCodecType,
                            VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation));
                }
                break;
            case GameVideoFrame.PixelFormat.HEVC:
                videoCodecType = VideoCodecType.VIDEO_CODEC_TYPE_BYTEVC1;
                if (extentData != null) {
                    return new RTCEncodedVideoFrame(
                            SeiUtils.getHEVCSei(extentData, buffer),
                            timestampUs, timestampDtsUs,
                            width, height,
                            videoCodecType,
                            VideoPictureType.fromId(frameType),
                            VideoRotation.fromId(rotation));
                }
                break;
            default:
        }
        // Reached for AVC or HEVC without extentData and for any other format; buffer is passed as
        // it is.
        return new RTCEncodedVideoFrame(
                buffer,
                timestampUs, timestampDtsUs,
                width, height,
                videoCodecType,
                VideoPictureType.fromId(frameType),
                VideoRotation.fromId(rotation));
    }


    /**
     * Copies size, rotation, external data, format and per-plane references from the engine frame.
     * timestamp, buffer and stride keep their defaults.
     */
    public static GameVideoFrame getGameVideoFrame(VideoFrame videoFrame) {
        GameVideoFrame gameFrame = new GameVideoFrame();
        gameFrame.width = videoFrame.getWidth();
        gameFrame.height = videoFrame.getHeight();
        gameFrame.rotation = videoFrame.getRotation().value();
        gameFrame.extentData = videoFrame.getExternalDataInfo();
        switch (videoFrame.getPixelFormat()) {
            case RGBA:
                gameFrame.format = GameVideoFrame.PixelFormat.RGBA;
                break;
            case I420:
                gameFrame.format = GameVideoFrame.PixelFormat.I420;
                break;
            case NV12:
                gameFrame.format = GameVideoFrame.PixelFormat.NV12;
                break;
            case NV21:
                gameFrame.format = GameVideoFrame.PixelFormat.NV21;
                break;
            // Any other engine pixel format is recorded as I420.
            default:
                gameFrame.format = GameVideoFrame.PixelFormat.I420;
                break;
        }
        gameFrame.planes = videoFrame.getNumberOfPlanes();
        // Both arrays are sized to the engine's plane count, and each entry holds getPlaneData and
        // getPlaneStride for that index, stored as returned.
        gameFrame.strideOfPlanes = new int[gameFrame.planes];
        gameFrame.dataOfPlanes = new ByteBuffer[gameFrame.planes];
        for(int i=0; i < gameFrame.planes; i++) {
            gameFrame.dataOfPlanes[i] = videoFrame.getPlaneData(i);
            gameFrame.strideOfPlanes[i] = videoFrame.getPlaneStride(i);
        }

        return  gameFrame;
    }
}
