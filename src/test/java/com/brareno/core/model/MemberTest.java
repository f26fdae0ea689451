/*
 * Checks that a Member, with its Gson JsonObject of extra infos, survives Java object
 * serialization. The id, email and extra data must read back equal, and the original member's
 * extra data must stay intact after being written.
 */
package com.brareno.core.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MemberTest {

    @Test
    public void aMemberWithExtraInfosSurvivesSerialization() throws Exception {
        Member member = new Member();
        member.setMemberId(77L);
        member.setEmail("m77@example.com");
        JsonObject extra = new JsonObject();
        extra.addProperty("level", 12);
        extra.addProperty("title", "gold");
        member.setExtraInfos(extra);

        // The member is written to an in-memory byte array and read back from those same bytes, so
        // no file is involved.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(member);
        }
        Member copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (Member) in.readObject();
        }
        assertEquals(77L, copy.getMemberId());
        assertEquals("m77@example.com", copy.getEmail());
        // JsonObject equality compares properties, so the copy must carry both level 12 and title
        // "gold".
        assertEquals(extra, copy.getExtraInfos());
        // Writing the member must not alter the extra object held by the original member.
        assertEquals(extra, member.getExtraInfos());
    }
}
