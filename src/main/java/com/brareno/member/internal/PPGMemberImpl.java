package com.brareno.member.internal;

import com.brareno.member.PPGMember;

public class PPGMemberImpl implements PPGMember {
}
