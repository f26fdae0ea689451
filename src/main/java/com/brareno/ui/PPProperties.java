package com.brareno.ui;

/**
 * Property key names. Each key's doc gives the value type, and int values come from the nested
 * constant classes below.
 */
public class PPProperties {
    /**
     * App id이다.<br>
     * It is an App id. <br>
     * <br>
     * Type : String <br>
     */
    public static final String APP_ID = "app_id";

    /**
     * App key<br>
     * {@link #TARGET_SERVER} 에 따라서 real, qa, tq, dev 환경에 따라서 다른 app key를 사용하여야 한다.</br>
     * {@link #TARGET_SERVER} and app_key have a uniform value.<br>
     * If a {@link #TARGET_SERVER} is REAL, the app_key value is a real server's app_key<br>
     * <br>
     * Type : String <br>
     */
    public static final String APP_KEY = "app_key";
    
    /**
     * App secret<br>
     * {@link #TARGET_SERVER} 에 따라서 real, qa, tq, dev 환경에 따라서 다른 app secret을 사용하여야 한다.</br>
     * {@link #TARGET_SERVER} and app secret have a uniform value.<br>
     * If a {@link #TARGET_SERVER} is REAL, the app secret value is a real server's app secret<br>
     * <br>
     * Type : String <br>
     */
    public static final String APP_SECRET = "app_secret";

    /**
     * Target Server<br>
     * Brareno 의 REAL, TQ, QA, DEV 의 4개 서버중 targetServer를 REAL : 2 / TQ : 3 / QA : 1 / DEV : 0 의 값으로 지정한다.<br>  
     * {@link #APP_KEY} 은 targetServer에 설정된 값에 맞게 설정한 값과 동일."<br>
     * Brareno have these 4 servers such as REAL, TQ, QA, DEV.<br>
     * Put on targetServer's value, REAL : 2 / TQ : 3 / QA : 1 / DEV : 0<br>
     * {@link #APP_KEY} and targetServer's value have a uniform value.<br>
     * <br>
     * Type : int <br>
     * Sample : PPProperties.TARGET_SERVER, PPTargetServer.REAL <br>
     */
    public static final String TARGET_SERVER = "target_server";

    /** Android only */
    public static final String ANDROID_CSBOARD_ORIENTATION = "android_csboard_orientation";

    /** Android only */
    public static final String ANDROID_CHECK_CRACK_TOOLS = "android_check_crack_tools";
    
    /**
     * Android 기기의 고유번호를 Server에 전송해야 할 지를 설정한다.<br>
     * 전송시 value 에 YES 를, 전송하지 않을 시 NO 를 입력한다.<br>
     * Transmit Android OS terminal number to server. <br>
     * If it is needed, input YES in value, else input NO.<br>
     * <br>
     * Type: String <br>
     */
    public static final String USE_IMEI = "use_imei";


    
    /** Android only */
    public static final String ANDROID_SCREEN_ORIENTATION = "android_screen_orientation";
    
    /** Android only */
    public static final String ALLOW_VM = "allow_vm";
    
    /**
     * Android 의 Anlytics 사용 여부 설정 <br>
     * <br>
     * Type : boolean <br>
     */
    public static final String USE_ANALYTICS = "use_analytics";
    
    /**
     * Request Timeout
     * 전송시 Parameter value 에 Timeout 설정을 위한 초 Seconds값을 입력한다.
     * Input of timeout seconds value on parameter of transmitting.
     * <br>
     * Type :  int <br>
     */
    public static final String REQUEST_TIMEOUT = "request_timeout";
    
    /**
     * 게임 아이디프로필의 이미지 카메라 선택기능 활성화
     * <br>
     * Type: boolean
     */
    public static final String ENABLE_CAMERA_GALLERY_PROFILE = "enable_camera_gallery_profile";
    
    /** 로그레벨 **/
    public static final String LOG_LEVEL = "log_level";
    
    /**
     * FCM의 SenderId
     * SenderId for auth of FCM
     * <br>
     * Type : String <br>
     */
    public static final String ANDROID_GCM_SENDER_ID = "android_gcm_sender_id";

    /**
     * uuid를 서버로 부터 발급받을 지 지정한다.
     * <br>
     * Type : boolean <br>
     */
    public static final String SHARE_UDID = "share_udid";

    /**
     * 마케팅 야간수신 플래그
     * <br>
     * Type : boolean
     */
    public static final String USE_MARKETING_NIGHT = "use_marketing_night";


    /**
     * retry unfinished purchase. onLogin handler가 호출되기 전
     */
    public static final String USE_RETRY_UNFINISHED_PURCHASE_ONLOGIN = "use_retry_unfinished_purchase_onlogin";
    
    /**
     * Server 별 domain정보를 지정한다.
     * DEV, QA, TQ (LA Server 제외) 서버에 대해 서버 Domain지정.
     *
     * It is required that TARGET_SERVER should not be real <br>
     */
    public static final String DEVELOP_ENV_SERVER_HOST = "develop_env_server_host";
    /**
     * Port for DEVELOP_ENV_SERVER_HOST; the same rule holds that TARGET_SERVER must not be REAL.
     */
    public static final String DEVELOP_ENV_SERVER_PORT = "develop_env_server_port";
    /**
     * URL prefix for DEVELOP_ENV_SERVER_HOST; the same rule holds that TARGET_SERVER must not be
     * REAL.
     */
    public static final String DEVELOP_ENV_SERVER_URLPFX = "develop_env_server_urlprefix";


    /**
     * External platform 연동시 전송할 파라미터 값.
     * Platform Code with session, token, profile image, nick name API 호출용<br>
     * KAKAO : 0, T_GAME_CENTER : 1, DAUM : 2, NAVER : 3, BAND : 4<br>
     * <br>
     * Type : int <br>
     * Sample : PPProperties.EXTERNAL_PLATFORM_CODE, PPPlatformCode.KAKAO <br>
     */
    public static final String EXTERNAL_PLATFORM_CODE = "external_platform_code";
    /**
     * External platform 연동시 전송할 파라미터 값.
     * Platform으로 부터 받은 session id 값을 등록한다.<br>
     * <br>
     * T_GAME_CENTER : /value 에 platformId (PlayerID) 값을 입력 <br>
     * <br>
     *
     * Type : String <br>
     */
    public static final String EXTERNAL_PLATFORM_SESSION_ID = "external_platform_session_id";
    /**
     * External platform 연동시 전송할 파라미터 값.
     * Platform으로 부터 받은 access token 값을 등록한다.<br>
     * <br>
     * Type : String <br>
     */
    public static final String EXTERNAL_ACCESS_TOKEN = "external_access_token";
    /**
     * External platform 연동시 전송할 파라미터 값.
     * Platform으로부터 받은 NickName 값을 등록한다.<br>
     * <br>
     * Type : String <br>
     */
    public static final String EXTERNAL_NICNAME = "external_nickname";
    /**
     * External platform 연동시 전송할 파라미터 값.
     * Platform으로부터 받은 Profile img url값을 등록한다.<br>
     * <br>
     * Type : String <br>
     */
    public static final String EXTERNAL_PROFILE_IMG_URL = "external_profile_img_url";

    /**
     * Values for TARGET_SERVER. They are not in server order (DEV 0, QA 1, REAL 2, TQ 3), so
     * compare against the constants, never by range.
     */
    public class PPTargetServer {
        /** REAL */
        public static final int REAL = 2;
        /** QA (Quality Assurance) */
        public static final int QA = 1;
        /** TQ (Technical Quality) */
        public static final int TQ = 3;
        /** DEV */
        public static final int DEV = 0;
    }

    /**
     * Values for LOG_LEVEL.
     */
    public class PPLogLevel {
        public static final int DEBUG = 0;
        public static final int ERROR = 1;
    }

    /**
     * Values for ANDROID_SCREEN_ORIENTATION.
     */
    public class PPAndroidScreenOrientation {
        public static final int LANDSCAPE = 0;
        public static final int PORTRAIT = 1;
        public static final int SENSOR_LANDSCAPE = 2;
    }

    /**
     * Android Target Market
     */
    public final static String ANDROID_TARGET_MARKET = "android_target_market";

    /**
     * Values for ANDROID_TARGET_MARKET. This list is separate from PPStore, which names only
     * GOOGLEPLAY and ONESTORE.
     */
    public class PPAndroidTargetMarket {
        public static final int GOOGLEPLAY = 0;
        public static final int TSTORE = 1;
        public static final int OLLEHMARKET = 2;
        public static final int OZMARKET = 3;
        public static final int NSTORE = 4;
    }

    /**
     * Values for EXTERNAL_PLATFORM_CODE, the same numbers listed in that key's doc.
     */
    public class PPPlatformCode {
        public static final int KAKAO = 0;
        public static final int T_GAME_CENTER = 1;
        public static final int DAUM = 2;
        public static final int NAVER = 3;
        public static final int BAND = 4;
    }
}
