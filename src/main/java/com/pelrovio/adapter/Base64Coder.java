/*
 * Decodes a Base64 field using the Android DEFAULT flags and reads the resulting bytes as UTF-8
 * text.
 */
package com.pelrovio.adapter;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Coder {

	/**
	 * 解码服务器xml中的Base64字段, 返回UTF-8文本
	 */
	public static String decodeString(String s) {
		return new String(Base64.decode(s, Base64.DEFAULT), Charset.forName("UTF-8"));
	}
}
