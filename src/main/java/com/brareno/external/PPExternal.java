package com.brareno.external;

/**
 * Outside-platform (Kakao) module; no member of it is called yet.
 */
public interface PPExternal {
    class KakaoFactory {
        private static final class InstanceHolder {
            static final PPExternal instance = new PPExternal() { };
        }

        private KakaoFactory() { }

        public static PPExternal getInstance() {
            return InstanceHolder.instance;
        }
    }
}
