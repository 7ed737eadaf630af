/*
 * Holds one question and its answer as public strings, null until set.
 */
package com.pelrovio.bean;

public class NewsAnswerBean {
	public String question, answer;
}
