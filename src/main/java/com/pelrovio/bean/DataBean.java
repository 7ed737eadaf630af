/*
 * Holds one price-query row, shown field by field by QueryDetailDetail.
 */
package com.pelrovio.bean;

public class DataBean {
	public String cn_name, st_code, baseFee, gasFee, costTime, is_tracking, is_weight, total;
}
