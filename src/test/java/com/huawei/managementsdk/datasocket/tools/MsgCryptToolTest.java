/*
 * Checks MsgCryptTool's packed layout and that unpacking rejects bad input. Packing a 20-byte body
 * yields 48 bytes, and only the same key recovers it. A key differing in one bit, one changed
 * packed byte, or input too short all unpack to an empty array rather than throwing.
 */
package com.huawei.managementsdk.datasocket.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MsgCryptToolTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final byte[] BODY = "twenty bytes of data".getBytes(StandardCharsets.UTF_8);

    @Test
    public void packedMessageIsIvCipherTextAndTagAndUnpacksWithTheSameKeyOnly() {
        byte[] packed = new MsgCryptTool(KEY).packMsgData(BODY);
        // 12 + 20 + 16 = 48: the ciphertext is exactly as long as the body.
        assertEquals(12 + 20 + 16, packed.length);
        assertArrayEquals(BODY, new MsgCryptTool(KEY).unPackMsgData(packed));

        byte[] otherKey = KEY.clone();
        otherKey[0] ^= 1;
        assertArrayEquals(new byte[0], new MsgCryptTool(otherKey).unPackMsgData(packed));
        // Offset 20 falls inside the ciphertext, which spans bytes 12..31.
        packed[20] ^= 1;
        assertArrayEquals(new byte[0], new MsgCryptTool(KEY).unPackMsgData(packed));
        // 27 bytes is one short of 12 + 16 = 28, too few for an IV and a tag even around an empty
        // body.
        assertArrayEquals(new byte[0], new MsgCryptTool(KEY).unPackMsgData(new byte[27]));
    }
}
