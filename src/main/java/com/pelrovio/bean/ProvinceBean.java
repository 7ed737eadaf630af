/*
 * Pairs a province name with its region_id; CountryList fills these at class load.
 */
package com.pelrovio.bean;

public class ProvinceBean {
	public String cn_name, region_id;
}
