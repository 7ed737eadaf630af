/*
 * Holds the seven string fields of one order detail row.
 */
package com.pelrovio.bean;

public class Order_Detail_3_Bean {
	public String custom_label, detail_desc, detail_desc_cn, origin, detail_quantity, detail_price, hs_code;
}
