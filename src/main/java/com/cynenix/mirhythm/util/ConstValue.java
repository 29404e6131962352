/*
 * Central store of app-wide constants and a few mutable globals: file extensions and names,
 * storage and firmware paths, ECG sampling and drawing parameters, numeric codes for handler
 * messages, Bluetooth and serial commands and web-service results, preference and intent keys, and
 * the label/value table for the INF header. Every member is static, so callers read it directly as
 * ConstValue.X without creating an instance. Most entries are final literals. The root and
 * firmware paths are computed once, when the class is initialized, from CommonUtil. Several
 * non-final fields act as shared state that any code may read and overwrite.
 */
package com.cynenix.mirhythm.util;

public class ConstValue
{
    /**
     * FILE_PATH and DATA_FILEPATH have no initializer and start as null; a path built from them by
     * string concatenation before they are assigned contains the text "null".
     */
    public static String FILE_PATH;//APP存储文件路径
    public static String DATA_FILEPATH;
    /**
     * Static and not final, so every class reads and changes this same counter, which starts at 0.
     */
    public static int CURRENT_COUNTS = 0; // 当前次数
    /**
     * Defaults to 0L until some code assigns a record ID.
     */
    public static long RECORD_ID;//记录ID
    public static boolean IS_TO_SAVE_DATA = false;//是否正在保存数据
    /**
     * These extensions are not final, so they are read at run time. The final String literals
     * further down are compile-time constants and are copied into the classes that use them, which
     * must be recompiled when a value changes.
     */
    public static String FILE_TYPE_DAT = ".dat";
    public static String FILE_TYPE_INF = ".inf";
    public static String FILE_TYPE_EVT = ".evt";
    public static String FILE_VERSION = "RENCARE:1.0";
    public static String FILE_TYPE_PDF = ".pdf";
    /**
     * A base name plus this suffix, e.g. "abc" giving "abc_auto.pdf", also ends with
     * FILE_TYPE_PDF, so a plain ".pdf" suffix test matches both kinds of file.
     */
    public static String FILE_TYPE_AUTO_PDF = "_auto.pdf";
    public static String FILE_TYPE_ATR = ".atr";
    /**
     * Read as a date pattern, dd is day of month, HH the 24-hour hour, mm minutes and ss seconds:
     * the 5th at 14:03:09 gives "05140309". The text carries no month or year.
     */
    public static String DAY_TIME_STR_PATTEN = "ddHHmmss";
    
    public static String SP_STEP_COUNTER_FILENAME = "RKeXPM.dat";// 计步器数据文件名称
    /**
     * The ECG, INF and EVT names share one base name and end with FILE_TYPE_DAT, FILE_TYPE_INF and
     * FILE_TYPE_EVT, so these three files differ only by extension.
     */
    public static String SP_ECG_FILENAME = "RKeXECG.dat";// ECG文件名称
    public static String SP_INF_FILENAME = "RKeXECG.inf";// INF文件名称
    public static String SP_EVT_FILENAME = "RKeXECG.evt";// EVT文件名称
    
    /**
     * Starts false and, like IS_TO_SAVE_DATA, is a shared flag any class may set.
     */
    public static boolean IS_RECORDING = false;// 是否正在录制

    /**
     * Assigned once, during class initialization, from CommonUtil.getCachedRootPath(). It is not a
     * compile-time constant, so the first read of it or of any other non-constant field here
     * (FILE_PATH, IS_RECORDING, SAMPLE_RATES) runs that call. A later change to the cached root is
     * not reflected here.
     */
    public static final String MIRHYTHM_ROOT_PATH = CommonUtil.getCachedRootPath();
    /**
     * Concatenated at class initialization: a root of "/r" gives "/r/mi_rhythm.bin", and a null
     * root gives "null/mi_rhythm.bin".
     */
    public static final String FIRMWARE_MIRHYTHM_PATH = MIRHYTHM_ROOT_PATH +"/mi_rhythm.bin";
    public static final String FIRMWARE_MIBOOT_PATH = MIRHYTHM_ROOT_PATH+"/mi_boot.bin";
    public static final String FIRMWARE_FIRET_PATH = MIRHYTHM_ROOT_PATH+"/app_dfu_pkg.zip";
    
    /**
     * Read as a sign factor, an offset of 100 stays 100 with 1 and becomes -100 with -1, which
     * flips the trace vertically.
     */
    public static int TURN_WAVE = 1;// 1波形正相，-1波形反相
    /**
     * One channel, the same count that "Record Channels=" is given in INF_VALUE.
     */
    public static final short LEAD_NUM = 1;// 通道的数量
    /**
     * Of the two fixed rates, the INF table below reports 125 samples/sec.
     */
    public static final int SAMPLE_RATE_125 = 125;// 采样率
    public static final int SAMPLE_RATE_128 = 128;// 采样率
    public static final int SAMPLE_BLE_INIT_FAIL = 8;// 蓝牙初始化失败
    /**
     * Defaults to 0 until assigned; an int division by it before then throws ArithmeticException.
     */
    public static int SAMPLE_RATES;// 当前采样率
    /**
     * A factor of 1.2 turns a height of 100 into 120.
     */
    public static final float ECG_WAVE_SCALE_TIMES = 1.2f;// ECG波形缩放倍数
    public static final float ECG_WAVE_BIGGRID_SIZE_MIN = 25f;// ECG波形大格子最小值
    /**
     * Together with the minimum above, this bounds the big-grid size to the range 25 to 90.
     */
    public static final float ECG_WAVE_BIGGRID_SIZE_MAX = 90f;// ECG波形大格子最大值
    /**
     * The int literal 3 is widened to 3.0f.
     */
    public static final float SURFACE_VIEW_WAVE_STROKE_SIZE = 3;// 波形的宽度
    public static final float SURFACE_VIEW_GRID_STROKE_SIZE = 1.2f;// 格子的宽度
    public static final float SURFACE_VIEW_TEXT_SIZE = 13;// 抽屉提示文字文字大小
    public static int SAMPLE_TYPE = 0x03; // 单相位数据格式
    /**
     * The float literal 1E-4f is widened to double, so the stored value is the float nearest
     * 0.0001, not the double 0.0001. Used as a tolerance, values 0.00001 apart fall inside it and
     * values 0.001 apart fall outside.
     */
    public static final double CONST_FLOAT_ACCURACY = 1E-4f;// 浮点型十进制数据判断标准
    /**
     * At the usual ECG paper speed of 25 mm per second and 125 samples per second, each millimetre
     * of trace holds 5 samples.
     */
    public static final float SAMPLE_SPEED = 25f;// 走纸速度
    /**
     * 2048 is the midpoint of the 0 to 4095 span of a 12-bit value, matching "Sampling bit=" 12 in
     * the INF table. A raw reading of 2148 lies 100 counts above this baseline.
     */
    public static final int SAMPLE_DATA_BASELINE = 2048;// ad采样基线
    public static final int SOCKET_TIME_OUT = 11000;//webservice超时响应
    public static final int TIME_OUT = 9000;
    public static final int SD_MINFREESIZE = 5;
    /**
     * At 2,000,000 baud with the common 10 bits per byte (start bit, 8 data bits, stop bit), the
     * link carries at most 200,000 bytes per second.
     */
    public static final int SERIAL_PORT_BAUDRATE = 2000000;// 串口波特率
    
    //------------------------------设备名称---------------------------------------------------------------------------
    public static String DEVICE_NAME = "Mi-Rhythm" ;   //广播设备名称
    /**
     * DEVICE_NAME and DEVICE_NAME2 differ in letter case as well as in the trailing digit.
     * String.equals is case-sensitive, so name matching must use the exact casing or
     * equalsIgnoreCase.
     */
    public static String DEVICE_NAME2 = "mi-rhythm2" ;   //广播设备名称(Mi-Rhythm2)
    public static String DEVICE_NAME3 = "YY0121" ;   //广播设备名称
    public static String DEVICE_NAME4 = "YX" ;   //广播设备名称
    
    
    //--------------------------------新的测试参数----------------------------------------------- 
    public static final String OLD_BLE_MAC = "00:25:DB"; // 老版本的mac地址
    //--------------------------------Message cmd定义---------------------------------------------
    public static final int SAMPLE_TIME_SHOW = 2;// 采样时间显示 *
    /**
     * These int codes tag messages by number alone, so sender and receiver must both use the same
     * constant rather than a literal.
     */
    public static final int SAMPLE_HEART_SOUND_PLAY = 5; // 采样心率音发送 *
    public static final int SAMPLE_SERVICE_BINDED = 6; // 采样服务绑定完成*
    public static final int SAMPLE_DEVICE_BATTARY_SHOW = 7; // 采样设备电量显示 *
    public static final int SAMPLE_STEP_COUNTS_SHOW = 9; // 计步数显示 *
    public static final int SAMPLE_ABNORMAL_DETECT = 10; // 异常检测 *
    public static final int SAMPLE_ACTIVE_SEGMENT_SEND = 11; // 异常片段发送 *
    public static final int SAMPLE_DATA_AD = 12; // ad数据 *
    public static final int SAMPLE_HR_UPDATE = 12; // 更新心率数 *
    public static final int SAMPLE_SEGMENT_EVENT_RESET = 13; // 重置解析进度 *
    
    public static final float ABNORMAL_RHYTHM_WARN_TEXT_SIZE = 16;// 事件提示框的大小
    /**
     * Web-service and FTP outcomes use numbers in the 900s and 1000s, apart from the small
     * sampling codes above.
     */
    public static final int HANDLER_WS_GETWSINFO_OPERATOR_SUCCESS = 926;
    public static final int HANDLER_WS_GETWSINFO_OPERATOR_FAIL = 900;
    public static final int HANDLER_WS_UPLOAD_DATAFILE_BE_READY = 910;
    public static final int HANDLER_WS_CANCEL_OPERATOR_SUCCESS = 901;
    public static final int HANDLER_WS_CANCEL_OPERATOR_FAIL = 912;
    public static final int HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS = 903;
    public static final int HANDLER_WS_SYNCUSER_OPERATOR_FAIL = 904;
    public static final int HANDLER_WS_DATAFILE_ALREADY_EXIST = 909;
    public static final int HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL = 908;
    public static final int HANDLER_WS_DOWNLOAD_FILE_BE_READY = 914;
    public static final int HANDLER_WS_DOWNLOAD_NO_FILE = 915;
    public static final int HANDLER_WS_DOWNLOAD_OPERATOR_FAIL = 913;
    public static final int HANDLER_WS_DOWNUSERS_OPERATOR_SUCCESS = 906;
    public static final int HANDLER_WS_DOWNUSERS_OPERATOR_FAIL = 907;
    public static final int HANDLER_WS_DOWNRECORDS_OPERATOR_SUCCESS = 918;
    public static final int HANDLER_WS_DOWNRECORDS_OPERATOR_FAIL = 919;
    public static final int HANDLER_WS_AUTO_NO_FILE = 934;
    public static final int HANDLER_WS_AUTO_YES_FILE = 935;
    public static final int HANDLER_FTP_UPLOAD_SUCCESS = 902;
    public static final int HANDLER_FTP_UPLOAD_FAIL = 905;
    public static final int HANDLER_FTP_CONNECT_FAIL = 921;
    
    public static final int HANDLER_FTP_CANCELED = 920;//FTP传输已经被取消
    public static final int HANDLER_FTP_OPERATOR_ING = 911;//FTP正在传输
    public static final int HANDLER_FTP_DOWNLOAD_SUCCESS = 916;
    public static final int HANDLER_FTP_DOWNLOAD_FAIL = 917;
    public static final int HANDLER_FTP_UPLOAD_FINISH = 1003;
    public static final int HANDLER_WS_USER_DUPLICATE = 929;//用户名重复
    
    public static final int HANDLER_WS_NO_PATIENT_ID = 932;
    public static final int HANDLER_WS_GET_PORT_SUCCESS = 930;
    public static final int HANDLER_WS_GET_PORT_FAIL = 1010;
    public static final int HANDLER_WS_RELEASE_PORT_SUCCESS = 931;
    public static final int HANDLER_GET_PREPAYID = 1000;
    public static final int HANDLER_QUERY_PAYSTATE = 1001;
    public static final int HANDLER_PAY_FAILED = 1002;
    
    public static final int HANDLER_WS_SUCCESS_CUSTODY_INFO= 922;
    public static final int HANDLER_WS_FAIL_CUSTODY_INFO= 924;
    public static final int HANDLER_WS_TIMEOUT= 923;
    
    //宏定义提交监护信息的WebService结果值
    public static final int HANDLER_WS_SUBMIT_CUSTODY_SUCCESS= 925;
    public static final int HANDLER_WS_SUBMIT_CUSTODY= 927;
    public static final int HANDLER_WS_SUBMIT_CUSTODY_FAIL= 928;
    
    
    //------------------------------------Broadcast Action定义----------------------------------------------
    public static final String IMPORT = "import";
    public static final String UNBINDER = "Unbinder";
    /**
     * Broadcast actions match by exact string, so sender and receiver must use the same constant.
     */
    public static final String BLE_COMMANDS_RESPONSE = "ble_commands_response";//命令响应检测
    public static final String BLE_STEP_DATA = "ble_step_datas"; // 新加的计步
    public static final String BLE_DEVICES_BATTARY_LEVEL = "devices_battary_level";//设备电量
    public static final String IS_FOREGROUND = "isForeground";
    
    //-------------------------------------蓝牙命令与响应--------------------------------------------------------------  
    public final static int BLE_USER_SIGN_OK = 1;// 已经签到
    /**
     * Device states after a command: 1 signed in, 2 and 3 recording opened and closed, 4 and 5
     * data sending opened and closed.
     */
    public final static int BLE_RECORD_OPEN_OK = 2; //开始采样节点
    public final static int BLE_RECORD_CLOSE_OK = 3; //结束采样节点
    public final static int BLE_TRANS_OPEN_OK = 4; //开启数据发送节点
    public final static int BLE_TRANS_CLOSE_OK = 5; //关闭数据发送节点
    public final static int BLE_GET_DEVICE_STATE = 4; //APP向设备主动发送结束采样节点
    public final static int BLE_QUERY_STATE = 6;//主动询问设备状态
    public final static int BLE_RESPONSE_FAIL = 7;//蓝牙命令响应失败
    public final static int BLE_RESPONSE_RESULT = 3;//蓝牙命令响应结果
    
    public final static int BLE_CHARACTER_FOUNDED = 1;//建立蓝牙数据采集通道
    //--------------------------------串口命令与返回处理--------------------------------------------
    public final static int INIT_SP_TRANSMISSION = 1;//初始化串口传输
    public final static int SP_START_TRANSMISSION = 2;//发送开始传递命令
    public final static int SP_RESPONSE_SUCCESS = 7; //返回命令类型
    public final static int SP_TRANSMISSION_OPEN_FAIL = 10; //开启文件传输
    public final static int SP_TRANSMISSION_START_ECG = 4; //开启ECG文件传输
    public final static int SP_TRANSMISSION_START_STEPCOUNTER = 5; //开启计步文件传输
    public final static int SP_TRANSMISSION_START_INF = 3; //开启INF文件传输
    /**
     * Firmware-update steps use 101 to 103, outside the 1 to 15 range of the file-transfer codes.
     */
    public final static int SP_TRANSMISSION_START_UPDATE_FIRMWARE = 101; //开始更新固件
    public final static int SP_TRANSMISSION_PROGRESS_UPDATE_FIRMWARE = 103; //开始更新固件进度
    public final static int SP_TRANSMISSION_END_UPDATE_FIRMWARE = 102; //end更新固件
    public final static int SP_TRANSMISSION_FINISH = 8; //数据传输结束
    public final static int SP_RESPONSE_FAIL = 6; //信息返回错误

    public final static int SP_TRANSMISSION_SIZE = 9; // 传输文件大小
    public final static int SP_RESPONSE_CHECK_FAIL = 11; // 信息返回校验错误
    public final static int SP_TRANSMISSION_WRITE_FAIL = 15; // 文件写入失败
    public final static int SP_TRANS_FINISH_SHOW = 14; // 文件传输结束界面界面
    /**
     * Separate from the 4001 and 4002 connection codes below.
     */
    public final static int SP_GET_DEVICE_TIME_RESULT = 4015; // 获取设备时间结果返回
    //----------------------------------消息推送信息定义---------------------------------------------------------------------------
    public static final int CONNECTION_OUT_OF_TIME = 4001;
    public static final int CONNECTION_OUT_OF_TIME_MINI = 4002;
    
  //--------------------------------网络升级与版本更新---------------------------------------------------------------------------
    public static final int UPDATE_STATUS_SUCCESS  = 950;//更新成功
    public static final int UPDATE_STATUS_FAIL  = 901;//更新失败
  //-----------------------------Fragment ID-----------------------------------
    public static final int CONTENT_FRAGMENT_ACCOUNT_INFO = 0;
    
  //------------------------------Persistence---------------------------------------
    public static final String PERSIST_DEVICE = "persist_device";// 持久化的设备
    /**
     * "%" is the format-specifier character, so inside a String.format pattern it must be written
     * "%%". Appended by plain concatenation, it needs no escape.
     */
    public static final String PER_CENT = "%";// 百分号
    public static final String LOGIN_REGISTE = "login_registe"; // 注册界面
    public static final String SPEED_PERSIST_PREFERENCES = "speed_persist_preferences"; // 通用的持久化文件
    public static final String REMINDER_SET = "reminder_set"; // 记时提醒时长
    public static final String PERSIST_LOGIN_TYPE = "persist_login_type"; // 登录接口标示
    public static final String PERSIST_LOGIN_CODE_NAME = "persist_login_code_name";
    public static final String PERSIST_CUSTODY_TYPE = "persist_login_code_exam_type"; // 监护类型
    /**
     * Login types are the strings "1" and "2", so they are compared with equals on strings, not as
     * ints.
     */
    public static final String LOGIN_TYPE_REGISTERS = "1"; // 登录接口标示 注册
    public static final String LOGIN_TYPE_CODE = "2"; // 登录接口标示 验证码
    public static final String PERSIST_LOGIN_ACCOUNT = "persist_login_state";//持久化登录后的手机号和密码
    public static final String PHONE_ANDROID = "android";//android系统
    public static final String PREPAYID = "prepayid";//第三方支付唯一订单号
    public static final String PAY_TYPE = "pay_type";//支付方式
    public static final String GAIN_PERSIST_PREFERENCES = "gain_persist_preferences";
    /**
     * Custody types are also strings, running from "0" (none) to "3" (long-term, real time).
     */
    public static final String CUSTODY_TYPE_REAL_TIME_LONG = "3";// 长期,实时
    public static final String CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG = "2";// 长期,片段异常
    public static final String CUSTODY_TYPE_LONG = "1";// 长期
    public static final String CUSTODY_TYPE_NONE = "0";// 无
    
    public static final String EDIT_AND_REGISTER_FRAGMENT = "edit_and_register_fragment"; // 注册编辑界面
    public static final String WARN_LIST_FRAGMENT = "warn_list_fragment"; //  事件列表界面
    /**
     * A three-valued state: 0 unknown, 1 on, -1 off.
     */
    public static final int TYPE_STATE_UNKNOW = 0;
    public static final int TYPE_STATE_ON = 1;
    public static final int TYPE_STATE_OFF = -1;
    
    /**
     * 0x11 and 0x13 are the ASCII DC1 and DC3 characters of XON/XOFF software flow control: after
     * XOFF the sender pauses until XON arrives.
     */
    public static final byte XON = 0x11;          //软件流控 开始
    public static final byte XOFF = 0x13;         //软件流控 停止

    //--------------------------------ID生成用的标志位-----------------------------------
    public static final String COLON_SEPARATOR = ":";   //冒号分隔符
    /**
     * String.split takes a regular expression, and "." matches any character, so splitting on this
     * value yields an empty array. Pass Pattern.quote of it, or "\\.", instead.
     */
    public static final String NUM_CONTENT_SEPATATOR = ".";         //数值分隔符
    public static final String FILE_NAME_SEPARATOR = "-";
    /**
     * DATE_SEPARATOR and FILE_NAME_SEPARATOR are both "-", so splitting a name that embeds a
     * yyyy-MM-dd date on either one also splits the date into its parts.
     */
    public static final String DATE_SEPARATOR = "-";          //日期分隔符
    public static final String DATA_SEPARATOR = ",";          //数据分隔符
    /**
     * A multi-character token made of hyphens, fullwidth parentheses and a semicolon. It contains
     * no regex metacharacters, so String.split matches it literally.
     */
    public static final String STRING_SEPARATOR = "-（-分隔符-）-;";          //字符串分隔符
    
    /**
     * An XML key value with Modulus and Exponent elements holding base64 text, kept as a single
     * string.
     */
    public static final String RSA_PUBLIC_KEY = "<RSAKeyValue><Modulus>r7Ao+BdYNL4upEQww62Ihs7KmHU8IoGJNW532+1xGqpbJbBxJBDu7KHAhfaNzEWv5xDf8bZIk7eBCBX92l7lyzf8IlniwVBwAHl2ftT+1Zvk5MmDQFeEaLfgHcydHVYK0z1oKzbcraO9/6/5v15fNRdHIiT2a/LjjBQusEMTXz8=</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>";
    public static final String RSA_PRIVATE_KEY = "没有私钥！！";
    /**
     * Not final, so any code may change this shared value.
     */
    public static double ACCURACY_DATA = 2.656399965286255;
    
    /**
     * At 3900 bytes per minute, a compressed recording grows by 65 bytes per second, or 234,000
     * bytes per hour.
     */
    public static int ONE_MINUETE_COMPRESSLEN_BYTE = 3900;   //每分钟压缩后的字节数
    /***
     * 数据标记符
     ****/
    public static final int REQUEST_EDIT_PSW = 1; // 编辑界面请求值
    /**
     * 数据标记符
     ****/
    public static final int REQUEST_LOGIN = 3; //请求登录界面
    public static final int REQUEST_LOGIN_SUCCESS = 2; //请求登录界面(登录本地)
    /**
     * 数据标记符
     ****/
    public static final int REQUEST_REGISTER_CODE = 200; // 注册界面获取ICODE
    /**
     * 用户管理操作 新增修改删除标志位
     ****/
    public static final String USER_MANAGER_ADD = "1"; //新增用户
    /**
     * User-management actions are the strings "1" add, "2" edit and "3" delete.
     */
    public static final String USER_MANAGER_EDIT = "2";//编辑
    public static final String USER_MANAGER_DELETE = "3";//删除
    
    /** 采样率支持 */
    public static final String SAMPLE_RATE = "sample_rate"; // 采样率字段 
    
    //--------------注册--------------------------------
    public static final String REGISTER_PHONE = "register_phone";//注册电话
    public static final String REGISTER_IS_REGISTER = "register_is_register";//判断是否是注册用户
    
    //--------------请求代码定义--------------------------------
    public static final int REQUEST_GET_COUNTRY = 1; //请求获取国别码
    
    public static final int REQUEST_NOTIFICATION_ID = 10086;   //系统虚拟通知通知ID

    /** 设备常量 */
    public static final String SCAN_KEY_CHANGE_DEVICE = "scan_key_change_device";// 切换设备作标识用
    public static final String SCAN_KEY_ADD_DEVICE = "scan_key_add_device";// 添加设备作标识用
    public static final String DEVICE_TYPE = "device_type";// MiRhyth
    public static final String USER_PHONE = "phone";//手机号码 
    public static final String EXTRAS_DEVICE_BEAN = "extra_device_bean";
    public static final int DEVICE_SCAN_REQUEST_ENABLE_BT = 1; //启动蓝牙
    public static final int DEVICE_SCAN_BLE_NOT_SUPPORTED = 2;//不支持蓝牙
    public static final int DEVICE_SCAN_BLE_ALREADY_OPENED = 3; //蓝牙已经打开
    public static final int DEVICE_SCAN_SERVICE_FOUND = 5;  //服务已经找到
    public static final int DEVICE_SCAN_SERVICE_NOT_FOUND = 6; //服务未发现
    public static final int DEVICE_SCAN_ADD_DEVICE = 7; //添加设备
    public static final int DEVICE_SCAN_BIND_SERVICE = 4; //绑定服务
    public static final int DEVICE_SCAN_BIND_DEVICE = 8; //绑定设备
    public static final int DEVICE_SCAN_BATTARY = 9; //绑定的电量蓝牙
    
    /**
     * Devices are typed 1 (first generation), 2 (second generation) or 3 (third party);
     * DEVICE_BIND_FAIL uses 10, outside that range.
     */
    public static final int DEVICE_MiRHYTH = 1; // MiRhyth一代设备
    public static final int DEVICE_MiRHYTH2 = 2; // MiRhyth二代设备
    public static final int DEVICE_OTHER = 3; // 第三方的设备
    public static final int DEVICE_BIND_FAIL = 10; // 设备绑定失败了
    
    //------------------------------Request code--------------------------------------
    public static final int DEVICE_SCAN_REQUEST = 112; //蓝牙扫描
    public static final int USER_INFO_SET_REQUEST = 111; //用户信息设置
    public static final int PAY_REQUEST = 113; //支付完成
    public static final int INSTRUCTION_SHOW_REQUEST = 114; //说明页显示
    public static final String ACTIVITY_WEB_SET = "activity_webaddress_set";//Activity设置WebView
    public static final String MINE_WEB_SET = "mine_webaddress_set"; //Mine设置WebView
    
  //-----------------------------Extras Flag-----------------------------------
    public static final String EXTRAS_FRAGMENT_FLAG = "extra_fragment_flag";
    public static final String EXTRAS_CASE_MODEL = "extra_case_model";
    
  //-----------------------------Fragment ID-----------------------------------
    public static final int REPORT_TYPE_AI = 1;// AI报告
    public static final int REPORT_TYPE_MAUNAL = 2;//i99手工报告
    
    public static final int PAY_CHOOSE_DISMISS = 1;//支付选择弹窗退出
    public static final int BOTTOM_MENU_SELECTED_DISMISS = 2;
    
  //--------------------------------WEBService返回结果定义-------------------------------------------------------------------------
   public static final int WS_OPERATOR_SUCCESS = 0;// WebService返回的信息标识，0表示成功；除0外都是错误
   public static final int WS_OPERATOR_KEY_FAIL = 1;// 用户密钥错误
   public static final int WS_OPERATOR_UNKNOWN_FAIL = 2;// WebService未知错误
   /**
    * The same number means different things for different calls: 2 is a wrong password at login, a
    * general unknown error, and an existing user in user management. Read a code by the operation
    * that returned it.
    */
   public static final int WS_OPERATOR_LOGIN_WRONG_PSW = 2;// 密码错误
   public static final int WS_OPERATOR_LOGIN_UNKNOWN_FAIL = 3;// 登录未知错误
   public static final int WS_OPERATOR_USER_UNKNOWN_FAIL = 3;// 用户操作未知错误
   public static final int WS_OPERATOR_USER_ALREADY_EXIT = 2;// 用户已经存在
   public static final int WS_OPERATOR_CUSTODY_EXIT = 3;// 用户监护中
   public static final int WS_OPERATOR_USER_NOT_EXIT = 4;// 用户不存在
   //----------------------微信支付--------------------------------------------------------------------------------
   public static final String WX_APP_ID = "YOUR_WX_APP_ID"; //微信接入的ID
   public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
   public static final String URL_ATTACH = "https://shop.example/detail.htm?id=100000";

   /**
    * 100 marks a successful prepay-ID request and 201 a successful paid-state query.
    */
   public static final int RESPONSE_CODE_GET_PAYID_SUCCESS = 100; 
   public static final int RESPONSE_CODE_QUERY_PAID_SUCCESS = 201; 
   
   //--------------------------------服务端下载--------------------------------------------------------
   public static final String URL_WXPAY_GET_PREPAYID = "http://203.0.113.10:8687/app/pay";//获取支付ID
   public static final String URL_WXPAY_QUERY_PAYSTATE = "http://203.0.113.10:8687/app/pay/query";//查询支付状态
   public static final String FIRST_OPEN_APP = "first_open_app"; // 是否第一次打开App,用于判断是否第一次安装
   
   //-----------------------------------心率区间定义--------------------------------------------------------------
   public static final int HR_LIMIT_FLOOR = 55; //心率下限
   /**
    * 54 lies below this range and 101 above it. Whether 55 and 100 themselves count as inside is
    * decided where the limits are compared.
    */
   public static final int HR_LIMIT_UPPER = 100; //心率上限
   
   //-----------------------------------内容页面定义--------------------------------------------------------------
   public static final int CONTENT_FRAGMENT_ABOUT = 1; //关于
   public static final int CONTENT_FRAGMENT_ATTACH_BUY = 2; //购买页面
   public static final int CONTENT_SAMPLING_TIME = 3; //采样间隔
   public static final int CONTENT_Smoothness_Strength = 4; //舒适强度
   
   
   //-----------------------------------监护方式定义--------------------------------------------------------------
   public static final String[] SAMPLING_TIMES_ARRY = new String[]{"5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20"};
   /**
    * The option array just above holds the 16 strings "5" to "20", so index i holds i + 5. The
    * array reference is final, but its elements can still be reassigned.
    */
   public static final String SAMPLING_TIMES = "sampling_times"; //采样间隔
   public static final String ADD_USER_INFO = "add_user_info";//Add User Information
   public static final String EDIT_USER_INFO = "edit_user_info";//Edit User Information
   public static final String EDIT_PASSWORD = "edit_password";//Edit Passwords 
   public static final String USER_INFO_ID = "user_info_id";//User Information ID
   public static final String ON_RECORD_ID = "on_record_id";
   //----------------------------------数据包定义----------------------------------------------
   public static final int SP_COMMAND_TYPE = 0x02;//命令包类型
   /**
    * Packet type 0x02 marks a serial command and 0x01 a Bluetooth command.
    */
   public static final int BLE_COMMAND_TYPE = 0x01;//蓝牙命令包类型
   public static final int BLE_NOT_IMPORT = 10;//没有同步的命令
   public static final int BLE_IMPORTED = 11;//已经同步完成的命令
   public static final int HISTORY_INSERT_RECORD = 12;//插入一条记录
   public static final int HISTORY_CONTINUIRY_RECORD_NOT_IMPORT = 13;//连续采样未同步消息
   public static final int HISTORY_RECORD_FILE_DELETED = 16;//已经删除记录文件
   public static final int HISTORY_DELETE_COMPLETE = 17;//删除完成
   
   /**
    * At 125 samples per second a 60-second segment holds 7500 samples, and four segments together
    * cover 240 seconds.
    */
   public static final int SAMPLE_ABNORMAL_PIECE_SIZE = 4;//异常片段个数
   public static final int SAMPLE_ABNORMAL_SEGMENT_SIZE = 60;//异常片段60S
   public static final int ABNORMAL_RHYTHM_TYPE_NUMBER = 14;
   
   //--------------------------------舒适模式-------------------------------------------
   public static final String PERSIST_SMOOTHNESS_STRENGTH = "persist_smoothness_strength"; // 设置舒适强度
   
   /**
    * These continue the Bluetooth response codes after BLE_RESPONSE_FAIL (7).
    */
   public static final int BLE_TRANS_NOT_OPEN = 8;//蓝牙串口传输设备没有开启
   public static final int BLE_TRANS_HISTORY_COLOSE_OK = 9;//蓝牙串口传递历史数据结束
   //---------------------------------WebService接口宏定义-----------------------------------------------
   public static final String PERSIST_WEB_ADDRESS = "persist_web_address";
   public static final int LOGIN_HANDLER_GETICODE_SUCCESS = 2;
   public static final int LOGIN_HANDLER_MOB_CALLBACK = 3;
   public static final String DIALOG_FRAGMENT_DISMISS = "dialog_fragment_dismiss";
   public static final String DIALOG_FRAGMENT_CONFIRMED = "dialog_fragment_confirmed";
   
   //----------------------------输入判断-------------------------------------------------------------------------
   public static final int LOGIN_HANDLER_TIMER_COUNTDOWN = 1;
   public static final int LOGIN_HANDLER_GETCOUNTRIES_SUCCESS = 4;
   //主界面底部导航
   public static final String PERSIST_SELECTED_BOTTOM_MENU = "persist_selected_bottom_menu";
   
   //-----------------------------------升级固件版本---------------------------------------
   public static final String NET_FIRM_WARE_VERSION = "net_firm_ware_version";
   
   //-----------------------------------INF文件内容---------------------------------------
   static String[] INF_LABLE = new String[]{"VERSION=", "Device=", "UPDATED DATE=", "GAIN=", "SERIAL NUMBER=", "VOLUME LABEL=",
           "Firmware revision=", "Model number=", "Compression Type=", "Sampling Rate=", "VOLTAGE=", "Start Delay=",
           "Record Hours=", "Record Date=", "Record Time=", "Stop Type=", "Stop time=", "Time passed=",
           "Record Channels=", "WIFI Model=", "Pedometer Model=", "Pedometer Sample Rate=", "Sampling bit=",
           "Precision=", "User Flag="};
   /**
    * Paired index by index with INF_LABLE: both arrays have 25 entries, e.g. index 3 "GAIN=" with
    * "1.0" and index 9 "Sampling Rate=" with "125 samples/sec". Adding or removing an entry in one
    * array without the other shifts every later pair. Empty strings mark labels with no default.
    * INF_LABLE has no access modifier, so only classes in this package can reach it; INF_VALUE is
    * public and not final.
    */
   public static String[] INF_VALUE = new String[]{"V1.1", "Mi-Rhythm", "Apr  7 2020", "1.0", "", "", "", "MACRONIX", "None",
           "125 samples/sec", "100%", "0 samples", "Continue", "", "", "MAUN", "", "", "1", "", "Lis2dh",
           "125 samples/sec", "12", "3.516", ""};
}
