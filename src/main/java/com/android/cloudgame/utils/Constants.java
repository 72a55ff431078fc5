/*
 * Holds the log tag and the integer codes shared across the cloud-game code. EVENT_TYPE_* values
 * identify input and control message types, CMD_* values identify commands exchanged with the vd
 * input manager thread, and the remaining groups hold bar status flags and the results of the
 * foreground package check. Every field is public static final, so the values are compile-time
 * constants. Codes within a group are not contiguous, and some event and command values coincide,
 * such as the POD control and general-purpose codes.
 */
package com.android.cloudgame.utils;

/**
 * Only named values live here, so changing a number changes the code that every sender and parser
 * of that message uses.
 */
public class Constants {
    // Tag
    public static final String TAG = "CloudDevice"; //用于log辨识

    // Libcloud event type  输入事件
    public static final int EVENT_TYPE_TOUCH = 0;                   //Touch事件
    /**
     * Values in this group are all distinct; numbering runs 0 to 17, then continues from 20 with
     * gaps up to 70.
     */
    public static final int EVENT_TYPE_KEY = 1;                       //Key事件
    public static final int EVENT_TYPE_SENSORS = 2;                   //陀螺仪传感器
    public static final int EVENT_TYPE_INPUTMETHOD = 3;               //传输输入法编辑框真实字符
    public static final int EVENT_TYPE_ORIENTATION = 4;               //上行方向消息
    public static final int EVENT_TYPE_MSGSDK = 5;                     //传输IM SDK消息
    public static final int EVENT_TYPE_APP_MANAGER = 6;               //应用管理消息
    public static final int EVENT_TYPE_USEROFFLINE = 7;               //用户下线通知
    public static final int EVENT_TYPE_USERPAUSE = 8;                 //app进入后台
    public static final int EVENT_TYPE_USERRESUME = 9;               //app进入前台
    public static final int EVENT_TYPE_GDAP_JOYSTICK = 10;             //Joystick事件
    public static final int EVENT_TYPE_STARTUP = 11;                   //预留接口
    public static final int EVENT_TYPE_LOCATION = 12;                 //传输位置消息
    public static final int EVENT_TYPE_KEYBOARD = 13;                 //键盘状态消息
    public static final int EVENT_TYPE_MOUSE = 14;                    //鼠标状态消息
    public static final int EVENT_TYPE_CAMERA = 15;                    //打开摄像头
    public static final int EVENT_TYPE_CONTACTS = 16;                  //传输通讯录消息
    public static final int EVENT_TYPE_CLIPBOARD = 17;                 //传输剪贴板内容
    /**
     * Many event codes equal the CMD code of the same name: clarity index is 20 and the message
     * channel is 21 in both groups.
     */
    public static final int EVENT_TYPE_CLARITY_INDEX = 20;             //预留接口
    public static final int EVENT_TYPE_MSG_CHANNEL = 21;               //传输信令消息
    public static final int EVENT_TYPE_USERSTATUS = 22;                //传输应用是否处于前台消息
    public static final int EVENT_TYPE_KEEP_ALIVE_TIME = 23;           //传输用户活跃时间
    public static final int EVENT_TYPE_AUTO_RECYCLE_TIME = 24;         //传输用户停留时间
    public static final int EVENT_TYPE_SET_PROFILE_PATH = 25;             //上报profile路径
    public static final int EVENT_TYPE_GET_PROFILE_PATH = 26;             //获取profile在容器中挂载的路径
    public static final int EVENT_TYPE_FIX_LOCATION = 27;             //传输固定的经纬度
    public static final int EVENT_TYPE_BRING_BACK_APP = 28;            //拉起指定app到前台
    public static final int EVENT_TYPE_GET_BACKGROUND_APPS = 29;        //获取后台应用列表
    public static final int EVENT_TYPE_CAMERA_RENDER_MODE = 30;         //修改摄像头渲染模式
    public static final int EVENT_TYPE_SCREENSHOT = 31;         //获取截图
    public static final int EVENT_TYPE_SIGNAL_SYNC = 32;         //通知云端信号变更
    public static final int EVENT_TYPE_INPUTMETHOD_DIRECT_TEXT = 33;    // link输入法发送文本
    public static final int EVENT_TYPE_GET_FOCUSED_WINDOW      =   35; // 前台包名请求的事件类型，非link端传输的事件类型。
    public static final int EVENT_TYPE_SHAKE                   =   36; // 震动事件类型
    public static final int EVENT_TYPE_SCREENRECORD            =   38; // 录屏事件类型
    public static final int EVENT_TYPE_FILE_CHANNEL            =   39; // 文件类消息，文件上传/下载
    public static final int EVENT_TYPE_KEYBOARD_ENABLE         =   40; // 禁用/启用物理键盘
    public static final int EVENT_TYPE_STREAMING_PARAMETER     =   50; //设置伸缩流相关的参数
    public static final int EVENT_TYPE_GALLERY    =   60; //查询图库
    public static final int EVENT_TYPE_FORWARD    =   70; //消息转发

    // 内部定义的kit用户消息
    public static final int EVENT_TEST_DELAY   = 0xFF;     // 延迟测试
    /**
     * 0xFF is 255 and 0x100 is 256, which places these kit test messages above the highest event
     * code, 70, and below the POD control code, 258.
     */
    public static final int EVENT_TEST_NET     = 0x100;    // 网络质量测试

    /**
     * 0x102 (258) and 0x200 (512) are reused by CMD_POD_CONTROL and CMD_GENERAL_PURPOSE, so an
     * event and a command of these kinds carry the same number.
     */
    public static final int EVENT_TYPE_POD_CONTROL = 0x102;           //POD控制消息
    public static final int EVENT_TYPE_GENERAL_PURPOSE = 0x200;    //通用消息

    // communicaiton with vd   command type  INPUT_MANAGER_THREAD
    public static final int CMD_INPUT_START          = 0;      //显示云块软键盘
    /**
     * Command codes are not consecutive; values such as 4, 17, 19 and 27 have no name here.
     */
    public static final int CMD_INPUT_SHOW           = 1;      //隐藏云块软键盘
    public static final int CMD_INPUT_DESTROY        = 2;      //销毁云块软键盘
    public static final int CMD_ORIENTATION_IND      = 3;      //上行陀螺仪方向消息
    /**
     * Some commands share the value of the like-named event, as CMD_MSGSDK and EVENT_TYPE_MSGSDK
     * are both 5, while others differ, as CMD_USERSTATUS is 23 but EVENT_TYPE_USERSTATUS is 22.
     */
    public static final int CMD_MSGSDK               = 5;
    public static final int CMD_VIBRATOR_START       = 6;
    public static final int CMD_VIBRATOR_STOP        = 7;
    public static final int CMD_GAME_OVERDUE         = 8;
    public static final int CMD_START_LOCATION_REQUEST = 9;
    public static final int CMD_STOP_LOCATION_REQUEST = 10;
    public static final int CMD_OPEN_CAMERA            = 11;
    public static final int CMD_AUD_UPSTREAM           = 12;
    public static final int CMD_MOUSE_STATE            = 13;
    public static final int CMD_KEYBOARD_STATE         = 14;
    public static final int CMD_CONTACT                = 15;
    public static final int CMD_CLIPBOARD              = 16;
    public static final int CMD_DEVICE_STATUS          = 18;
    public static final int CMD_CLARITY_INDEX          = 20;
    public static final int CMD_MSG_CHANNEL            = 21;
    public static final int CMD_CAMERA_UPSTREAM        = 22;
    public static final int CMD_USERSTATUS             = 23; //让app进入后台
    public static final int CMD_AUTO_RECYCLE_TIME      = 24;
    public static final int CMD_PROFILE_STATUS         = 25;
    public static final int CMD_PROFILE_PATH           = 26;
    public static final int CMD_LOCATION_UPDATE        = 28;
    public static final int CMD_FOREGROUND_CHANGE_STATUS = 29;
    public static final int CMD_BACKGROUND_APP_LIST    = 30;
    /**
     * Screenshot, screen recording, file channel, keyboard enable, streaming parameter and gallery
     * commands reuse their event numbers 31, 38, 39, 40, 50 and 60.
     */
    public static final int CMD_SCREENSHOT_RESPONSE    = 31; //截图事件

    /**
     * The focused-window and shake replies use 34 and 37, one off from their event codes 35 and
     * 36, so they cannot be paired by value.
     */
    public static final int CMD_RETURN_FOCUSED_WINDOW  = 34; //当前vd所在前台的包名信息
    public static final int CMD_SHAKE_RESPONSE         = 37; // 震动指令
    public static final int CMD_SCREENRECORD_RESPONSE  = 38; // 录屏指令
    public static final int CMD_FILE_CHANNEL           = 39;
    public static final int CMD_KEYBOARD_ENABLE_RESULT = 40; // 禁用/启用物理键盘结果

    public static final int CMD_STREAMING_PARAMETER       = 50; // 设置伸缩流控制相关的配置
    public static final int CMD_OPEN_GALLERY  = 60; //打开相册
    public static final int CMD_LOCAL_PICTURE  = 61; //本地相册选择图片结果

    // link直接转发统一图片命令
    public static final int CMD_LOCAL_FILE  = 67; //本地图片选择文件
    /**
     * Codes 67 to 69 are taken by the local file, middleware start and sensor listen commands, and
     * no EVENT_TYPE constant uses these values.
     */
    public static final int CMD_MIDDLEWARE_START_STREAMING = 68;   //中间件告诉Kit启动推流（误删重装 / 本地屏幕数据捕获）
    public static final int CMD_SENSOR_LISTEN = 69;
    public static final int CMD_POD_CONTROL = 0x102;
    public static final int CMD_GENERAL_PURPOSE = 0x200;

    // navigationbar status
    public static final int STATUS_NAVIGATIONBAR = 1;
    /**
     * The navigation bar and status bar flags are 1 and 2, which occupy separate bits.
     */
    public static final int STATUS_STATUSBAR = 2;

    // 检测前台
    // 检测前台包名，返回空结果
    public static final int RES_NONE_FOR_FOCUSED_PKG = 0;
    // 检测前台包名，返回错误的UID
    public static final int RES_WRONG_UID_FOR_FOCUSED_PKG = 1;
    // 检测前台包名，返回错误的包名
    public static final int RES_WRONG_PKG_FOR_FOCUSED_PKG = 2;

}
