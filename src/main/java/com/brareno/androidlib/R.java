package com.brareno.androidlib;

public final class R {
	private R() {}

	public static final class bool {
		public static int pp_facebook_collect_adid = 2131034120;
		public static int pp_facebook_enable_app_event = 2131034121;
		public static int pp_facebook_enable_auto_init = 2131034122;

		private bool() {}
	}

	public static final class string {
		public static int gcm_defaultSenderId = 2131951894;
		public static int google_api_key = 2131951895;
		public static int google_app_id = 2131951896;
		public static int pp_app_id = 2131952384;
		public static int pp_app_key = 2131952387;
		public static int pp_app_secret = 2131952389;
		public static int pp_facebook_app_id = 2131952449;
		public static int pp_facebook_client_token = 2131952450;
		public static int pp_google_app_id = 2131952469;
		public static int pp_kakao_app_key = 2131952472;
		public static int pp_kakao_app_scheme = 2131952473;
		public static int pp_naver_app_callback = 2131952519;
		public static int pp_naver_app_id = 2131952520;
		public static int pp_naver_app_name = 2131952521;
		public static int pp_naver_app_secret = 2131952522;
		public static int project_id = 2131952629;

		private string() {}
	}
}
