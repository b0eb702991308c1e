/*
 * Stand-in for the HiChain native library behind ConnectAuthNative (not rebuilt: a native
 * authentication library), as a Robolectric shadow registered in robolectric.properties. It does
 * plain PIN pairing for the car id it was set up with: the phone's message is JSON {"pin": "..."}; with the PIN given in the params
 * it must match, without one the peer must already be trusted. It answers through
 * ConnectAuthCallBack: onDataTransmit({"result": 0|1}), saveSessionKey, saveServiceResult(0|1),
 * and keeps the trusted peers in a secure file through the same callbacks.
 */
package com.huawei.hichain;

import com.huawei.authagent.service.auth.ConnectAuthCallBack;
import com.huawei.authagent.service.auth.ConnectAuthNative;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Static fields hold one pairing at a time: nativeTransmitDeviceId sets the car id and
 * nativeTransmitHiChainParams the auth id, peer id and PIN, both before nativeHandleReceivedData,
 * which fails unless the auth id equals the car id. A matching PIN stores a SHA-256 hex key for
 * the peer in the trust file, and the session key is the first 16 bytes of SHA-256 over that key
 * plus the session id from nativeGetInstance. nativeSetup and nativeDestroy clear the pairing but
 * keep the session id.
 */
@Implements(ConnectAuthNative.class)
public class ShadowConnectAuthNative {
    private static final String TRUST_FILE = "hichain_trust_peers";
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    // the session key is an AES-128 key: ManagementApi and its data channel take 16 bytes only
    private static final int SESSION_KEY_LENGTH = 16;

    private static String sCarId;
    private static int sSessionId;
    private static String sAuthId;
    private static String sPeerId;
    private static String sPin;

    @Implementation
    protected static synchronized void nativeSetup() {
        sCarId = null;
        sAuthId = null;
        sPeerId = null;
        sPin = null;
    }

    @Implementation
    protected static synchronized void nativeDestroy() {
        nativeSetup();
    }

    @Implementation
    protected static synchronized void nativeGetInstance(int sessionId) {
        sSessionId = sessionId;
    }

    @Implementation
    protected static synchronized void nativeTransmitDeviceId(String deviceId) {
        sCarId = deviceId;
    }

    @Implementation
    protected static synchronized void nativeTransmitHiChainParams(String authId, String peerId,
        String authParams) {
        sAuthId = authId;
        sPeerId = peerId;
        sPin = authParams;
    }

    @Implementation
    protected static synchronized void nativeHandleReceivedData(byte[] data) {
        JSONObject peers = readPeers();
        byte[] sessionKey = null;
        try {
            String pin = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("pin", null);
            JSONObject known = peers.optJSONObject(sPeerId);
            if (sCarId == null || !sCarId.equals(sAuthId) || sPeerId == null) {
                sessionKey = null;
            } else if (sPin != null && sPin.equals(pin)) {
                String key = sha256Hex(sAuthId + "/" + sPeerId + "/" + sPin);
                peers.put(sPeerId, new JSONObject().put("auth", sAuthId).put("key", key));
                writePeers(peers);
                sessionKey = Arrays.copyOf(sha256(key + sSessionId), SESSION_KEY_LENGTH);
            } else if (sPin == null && known != null && known.optString("auth").equals(sAuthId)) {
                sessionKey = Arrays.copyOf(sha256(known.optString("key") + sSessionId), SESSION_KEY_LENGTH);
            }
        } catch (JSONException ex) {
            sessionKey = null;
        }
        int result = sessionKey == null ? FAILED : SUCCESS;
        if (sessionKey != null) {
            ConnectAuthCallBack.saveSessionKey(sessionKey);
        }
        ConnectAuthCallBack.onDataTransmit("{\"result\":" + result + "}");
        ConnectAuthCallBack.saveServiceResult(result);
    }

    @Implementation
    protected static synchronized int nativeIsTrustPeer(String peerId) {
        return readPeers().has(peerId) ? SUCCESS : FAILED;
    }

    @Implementation
    protected static synchronized int nativeDeleteTrustPeer(String peerId) {
        JSONObject peers = readPeers();
        if (peers.remove(peerId) == null) {
            return FAILED;
        }
        writePeers(peers);
        return SUCCESS;
    }

    @Implementation
    protected static synchronized ArrayList<String> nativeListTrustPeers(String authId) {
        JSONObject peers = readPeers();
        ArrayList<String> list = new ArrayList<>();
        for (Iterator<String> keys = peers.keys(); keys.hasNext();) {
            String peer = keys.next();
            if (peers.optJSONObject(peer).optString("auth").equals(authId)) {
                list.add(peer);
            }
        }
        return list;
    }

    @Implementation
    protected static synchronized void nativeClearPin() {
        sPin = null;
    }

    private static JSONObject readPeers() {
        byte[] content = ConnectAuthCallBack.readSecureFile(TRUST_FILE);
        try {
            return content == null ? new JSONObject() : new JSONObject(new String(content, StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            return new JSONObject();
        }
    }

    private static void writePeers(JSONObject peers) {
        ConnectAuthCallBack.writeSecureFile(TRUST_FILE, peers.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
