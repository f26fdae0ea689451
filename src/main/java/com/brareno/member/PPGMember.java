package com.brareno.member;

import com.brareno.member.internal.PPGMemberImpl;

/**
 * Global member (SNS and guest) module.
 */
public interface PPGMember {
    class Factory {
        private static final class InstanceHolder {
            static final PPGMember instance = new PPGMemberImpl();
        }

        private Factory() { }

        public static PPGMember getInstance() {
            return InstanceHolder.instance;
        }
    }
}
