package com.wp.hook.util;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class AgentConfig {
    private static final String CONFIG_ASSET = "lordalor_agent_config.properties";
    private static final String CUSTOMER_QR_ASSET = "lordalor_customer_qr";

    private static volatile String defaultAgentCode = "nochannel";
    private static volatile String defaultCustomerWechatId = "";

    private AgentConfig() {}

    public static synchronized void initialize(Context context) {
        if (context == null) return;
        Properties properties = new Properties();
        try (InputStream input = context.getAssets().open(CONFIG_ASSET)) {
            properties.load(input);
            defaultAgentCode = decoded(properties.getProperty("agentCodeBase64"), "nochannel");
            defaultCustomerWechatId = decoded(properties.getProperty("customerWechatIdBase64"), "");
        } catch (IOException | IllegalArgumentException ignored) {
            defaultAgentCode = "nochannel";
            defaultCustomerWechatId = "";
        }
    }

    public static String defaultAgentCode() {
        return defaultAgentCode;
    }

    public static String defaultCustomerWechatId() {
        return defaultCustomerWechatId;
    }

    public static InputStream openDefaultCustomerQr(Context context) throws IOException {
        return context.getAssets().open(CUSTOMER_QR_ASSET);
    }

    private static String decoded(String value, String fallback) {
        if (value == null || value.trim().length() == 0) return fallback;
        byte[] bytes = Base64.decode(value.trim(), Base64.DEFAULT);
        String decoded = new String(bytes, StandardCharsets.UTF_8).trim();
        return decoded.length() == 0 ? fallback : decoded;
    }
}
