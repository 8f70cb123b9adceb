package com.velnetec.edu.mate.activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.StandInServer;

/**
 * The parent's phone, as another client of the stand-in server (its own stores are not this
 * process's): logs in by SMS code and binds a kid's device.
 */
public class ParentSide {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    static JsonObject post(String api, String name, JsonObject body) throws Exception {
        Request request = new Request.Builder().url("http://service.example/" + api + "/" + name + "/")
                .post(RequestBody.create(MediaType.get("application/json"), body.toString())).build();
        try (okhttp3.Response response = CLIENT.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Logs the parent with this phone in; returns the uid. */
    public static String login(String phone) throws Exception {
        JsonObject sms = new JsonObject();
        sms.addProperty("phone", phone);
        post("api_parent_v2", "sms", sms);
        JsonObject reg = new JsonObject();
        reg.addProperty("phone", phone);
        reg.addProperty("vcode", StandInServer.start().smsCode(phone));
        reg.addProperty("gender", 1);
        return post("api_parent_v2", "regusr", reg).getAsJsonObject("data").get("uid").getAsString();
    }

    /** The parent scans the kid's bind code. */
    public static void bind(String phone, String ueid) throws Exception {
        JsonObject kid = new JsonObject();
        kid.addProperty("uid", login(phone));
        kid.addProperty("ueid", ueid);
        kid.addProperty("gender", 1);
        post("api_parent_v2", "regkid", kid);
    }
}
