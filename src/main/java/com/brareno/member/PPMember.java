package com.brareno.member;

import com.brareno.member.internal.PPMemberImpl;

/**
 * Member (pmang id) module.
 */
public interface PPMember {
    class Factory {
        private static final class InstanceHolder {
            static final PPMember instance = new PPMemberImpl();
        }

        private Factory() { }

        public static PPMember getInstance() {
            return InstanceHolder.instance;
        }
    }
}
