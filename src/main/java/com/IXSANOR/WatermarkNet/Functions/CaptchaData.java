/*
 * Holds captcha image bytes together with the key that goes with them.
 */
package com.IXSANOR.WatermarkNet.Functions;

/**
 * 验证码数据对象
 */

public class CaptchaData {
    public byte[] Byte_CaptchaData = null;
    public String Key_CaptchaData = "";
}
