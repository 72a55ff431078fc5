/*
 * Chooses and creates frame capture implementations keyed by integer type ids, with all state held
 * in static fields. selectCaptureType turns system properties, the board flag and mExCaptureType
 * into a type id. getFrameCapture maps that id to a built-in capturer or, for ids its switch does
 * not handle, to a factory registered with setFrameCapture, and releaseFrameCapture hands a
 * session back to that registered factory. Zero copy and YUV buffer size are read when a capturer
 * is constructed, so they must be set before getFrameCapture.
 */
package com.android.streamingengine.StreamManager;

import android.os.SystemProperties;

import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.BytedanceFrameCapture;
import com.android.streamingengine.Bytedance.FrameCaptureNative;
import com.android.streamingengine.Bytedance.StreamingSDKCapture;
import com.android.streamingengine.Bytedance.StreamingSDKTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTexture2DCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureDirectCapture;
import com.android.streamingengine.Bytedance.SurfaceTextureEncoder;
import com.android.streamingengine.Bytedance.SurfaceTextureToYUVCapture;

import java.util.HashMap;
import java.util.Map;

public class FrameCaptureFactory {
    public static final int TYPE_BYTEDANCE_IMAGE = 1;
    public static final int TYPE_BYTEDANCE_TEXTURE = 2;
    public static final int TYPE_SURFACE_TEXTURE = 3;
    public static final int TYPE_SURFACE_TEXTURE_TO_YUV = 4;
    public static final int TYPE_BYTEDANCE_IMAGE_RGBA = 5;
    public static final int TYPE_NVHWCCLIENT_RGBA = 6;
    public static final int TYPE_SURFACE_TEXTURE_2D = 7;
    public static final int TYPE_SURFACE_TEXTURE_ENCODER = 8;
    public static final int TYPE_GAME_SURFACE = 9;
    public static final int TYPE_STEAMING_SDK = 10;
    public static final int TYPE_STREAMING_SDK_TEXTURE = 11;
    public static final int TYPE_SURFACE_TEXTURE_DIRECT = 12;

    public static final int FRAMETYPE_I420 = 0;
    public static final int FRAMETYPE_TEXTUREID = 1;
    public static final int FRAMETYPE_H264 = 2;


    private static final String TAG = "FrameCaptureFactory";

    /**
     * Only stored and returned here; getFrameCapture takes its type as an argument and does not
     * read this field.
     */
    private static int mFrameCapturerType = 0;
    /**
     * Read by selectCaptureType on second-generation boards to pick a capturer; the mapping is
     * listed there.
     */
    private static int mExCaptureType = 0;
    private static boolean mIsEnableRotation = true;
    /**
     * Passed to SurfaceTextureToYUVCapture and StreamingSDKCapture when they are constructed.
     */
    private static boolean mIsZeroCopy = false;
    /**
     * Passed by value to SurfaceTextureToYUVCapture at construction, so later changes do not reach
     * capturers already built.
     */
    private static int mYuvBufferSize = 6;

    public static void setFrameCaptureType(int frameCapturerType) {
        mFrameCapturerType = frameCapturerType;
        ALogUtil.d(TAG, "setFrameCaptureType mFrameCapturerType = " + mFrameCapturerType);
    }

    public static int getFrameCapturerType() {
        return mFrameCapturerType;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public static void setIsZeroCopy(Boolean isZeroCopy) {
        mIsZeroCopy = isZeroCopy;
        ALogUtil.d(TAG, "setZeroCopy mIsZeroCopy = " + mIsZeroCopy);
    }

    public static void setYuvBufferSize(int size) {
        mYuvBufferSize = size;
        ALogUtil.d(TAG, "setYuvBufferSize mYuvBufferSize = " + mYuvBufferSize);
    }

    public static Boolean getIsZeroCopy() {
        return mIsZeroCopy;
    }

    public static void setExCaptureType(int exCaptureType) {
        mExCaptureType = exCaptureType;
    }

    public static int getExCaptureType() {
        return mExCaptureType;
    }

    public static void enableRotation(boolean val) {
        mIsEnableRotation = val;
    }

    public static boolean IsEnableRotation() {
        return mIsEnableRotation;
    }

    /**
     * Capturers obtained through getInstance are shared across calls, while the others are created
     * anew on each call; an id with no case and no registered factory returns null.
     */
    public static IFrameCapture getFrameCapture(int type, String sessionId, StreamNode streamNode) {
        IFrameCapture capture = null;
        switch (type) {
            case TYPE_BYTEDANCE_IMAGE:
                capture = BytedanceFrameCapture.getInstance();
                break;
            case TYPE_BYTEDANCE_TEXTURE:
                break;
            case TYPE_SURFACE_TEXTURE:
                capture = new SurfaceTextureCapture(streamNode);
                break;
            case TYPE_NVHWCCLIENT_RGBA:
                capture = FrameCaptureNative.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_TO_YUV:
                capture = new SurfaceTextureToYUVCapture(streamNode, mIsZeroCopy, mYuvBufferSize);
                break;
            case TYPE_SURFACE_TEXTURE_2D:
                capture = SurfaceTexture2DCapture.getInstance();
                break;
            case TYPE_SURFACE_TEXTURE_ENCODER:
                capture = new SurfaceTextureEncoder();
                break;
            case TYPE_STEAMING_SDK:
                capture = new StreamingSDKCapture(streamNode, mIsZeroCopy);
                break;
            case TYPE_STREAMING_SDK_TEXTURE:
                capture = new StreamingSDKTextureCapture(streamNode);
                break;
            case TYPE_SURFACE_TEXTURE_DIRECT:
                capture = new SurfaceTextureDirectCapture(streamNode);
                break;
            default:
                // Only ids that miss every case above reach the registry, for example
                // TYPE_BYTEDANCE_IMAGE_RGBA or TYPE_GAME_SURFACE; a factory registered for a
                // built-in id such as 3 is never asked here. sessionId is used only on this path.
                if(!mCaptureFactoryMap.isEmpty() && mCaptureFactoryMap.containsKey(type)) {
                    IFactoryFrameCapture captureHandler = mCaptureFactoryMap.get(type);
                    if (null != captureHandler) {
                        capture = captureHandler.allocFrameCapture(sessionId);
                    }
                }
        }

        return capture;
    }

    /**
     * Plug-in for capture types the switch does not build; allocation and release are matched by
     * sessionId.
     */
    public interface IFactoryFrameCapture {
        IFrameCapture allocFrameCapture(String sessionId);
        void releaseFrameCapture(String sessionId);
    }
    /**
     * Keyed by type id; setFrameCapture replaces any earlier factory for the same id.
     */
    private static Map<Integer, IFactoryFrameCapture> mCaptureFactoryMap = new HashMap<>();
    /**
     * Unlike getFrameCapture, this consults the registry for every id, built-in ones included;
     * capturers built by the switch are not released here.
     */
    public static void releaseFrameCapture(String sessionId,int frameCaptureType){
        ALogUtil.d(TAG,"releaseFrameCapture sessionId = "+sessionId +" mapsize = " + mCaptureFactoryMap.size() + "type = "+frameCaptureType);
        if(!mCaptureFactoryMap.isEmpty() &&
                mCaptureFactoryMap.containsKey(frameCaptureType)){
            IFactoryFrameCapture captureHandler = mCaptureFactoryMap.get(frameCaptureType);
            if(null != captureHandler){
                captureHandler.releaseFrameCapture(sessionId);
            }
        }
    }
    public static void setFrameCapture(int type, IFactoryFrameCapture frameCapture) {
        mCaptureFactoryMap.put(type, frameCapture);
    }

    /**
     * Priority: a positive debug.capture.type wins outright. Otherwise second-generation boards
     * map mExCaptureType to a type (1→7, 2→8, 3→3, 4→12, 10→10, 11→11, anything else →4) and other
     * boards keep type; finally, debug.capture.container_encode set to true or 1 forces
     * TYPE_NVHWCCLIENT_RGBA. Example: board flag true, exCaptureType 2 and container 1 gives 6.
     */
    public static int selectCaptureType(int type, boolean is2GenBoardCard){
        String val = SystemProperties.get("debug.capture.type", "0");
        // A non-numeric property makes parseInt throw NumberFormatException; the default "0" falls
        // through to the board logic.
        int capture_type = Integer.parseInt(val);
        if(capture_type > 0){
            type = capture_type;
            ALogUtil.i(TAG, "use property debug.capture.type=" + capture_type);
            return type;
        } else {
            ALogUtil.i(TAG, "type " +type + " , we will use  exCaptureType:" + mExCaptureType + " is2GenBoardCard:" + is2GenBoardCard);
            if (is2GenBoardCard) {
                // Default for second-generation boards when mExCaptureType matches no case below;
                // the caller's type is discarded.
                type = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_TO_YUV;
                switch (mExCaptureType) {
                    case 1:
                        type = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_2D;
                        break;
                    case 10:
                        type = FrameCaptureFactory.TYPE_STEAMING_SDK;
                        break;
                    case 2:
                        type = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_ENCODER;
                        break;
                    case 3:
                        type = FrameCaptureFactory.TYPE_SURFACE_TEXTURE;
                        break;
                    case 4:
                        type = FrameCaptureFactory.TYPE_SURFACE_TEXTURE_DIRECT;
                        break;
                    case 11:
                        type = FrameCaptureFactory.TYPE_STREAMING_SDK_TEXTURE;
                        break;
                    default:
                        break;
                }
            }

            // Checked for every board type after the board mapping, so it overrides that mapping.
            String container = SystemProperties.get("debug.capture.container_encode", "false");
            if("true".equals(container) || "1".equals(container)){
                type = FrameCaptureFactory.TYPE_NVHWCCLIENT_RGBA;
            }
        }
        // Not reached when the debug.capture.type override returns early.
        ALogUtil.d(TAG, "selectCaptureType captureType = " +type);
        return type;
    }
}
