/*
 * Holds a product name and three count fields as public strings.
 */
package com.pelrovio.bean;

public class ProductBean {
	public String productName, storeNum, quantity, offNum;
}
