package com.brareno.member.internal;

import com.brareno.member.PPMember;

public class PPMemberImpl implements PPMember {
}
