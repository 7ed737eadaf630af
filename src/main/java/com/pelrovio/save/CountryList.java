/*
 * Fills two shared, mutable static lists once, at class initialisation. countryList is built from
 * English and Chinese name pairs, and provinceList from PROVINCES, with ids taken from array
 * position. Any change made at runtime is seen by every screen that reads them.
 */
package com.pelrovio.save;

import com.pelrovio.bean.ProvinceBean;

import java.util.ArrayList;

/**
 * 目的国家(按英文名排序, 价格查询的字母索引依赖此顺序)和注册用的省份(region_id为地区编号)
 */
public class CountryList {

	/**
	 * One entry of countryList, filled from an adjacent English and Chinese pair in COUNTRIES.
	 */
	public static class Country {
		public String enName, cnName;
	}

	public static ArrayList<Country> countryList = new ArrayList<Country>();
	public static ArrayList<ProvinceBean> provinceList = new ArrayList<ProvinceBean>();

	/**
	 * Entries alternate English name then Chinese name, so the length must stay even; an odd
	 * length makes COUNTRIES[i + 1] throw during class initialisation.
	 */
	private static final String[] COUNTRIES = { "Afghanistan", "阿富汗", "Albania", "阿尔巴尼亚", "Algeria", "阿尔及利亚",
			"Argentina", "阿根廷", "Australia", "澳大利亚", "Austria", "奥地利", "Bahrain", "巴林", "Bangladesh", "孟加拉国",
			"Belarus", "白俄罗斯", "Belgium", "比利时", "Brazil", "巴西", "Bulgaria", "保加利亚", "Cambodia", "柬埔寨",
			"Canada", "加拿大", "Chile", "智利", "Colombia", "哥伦比亚", "Croatia", "克罗地亚", "Cuba", "古巴",
			"Cyprus", "塞浦路斯", "Czech Republic", "捷克", "Denmark", "丹麦", "Egypt", "埃及", "Estonia", "爱沙尼亚",
			"Ethiopia", "埃塞俄比亚", "Finland", "芬兰", "France", "法国", "Germany", "德国", "Ghana", "加纳",
			"Greece", "希腊", "Hungary", "匈牙利", "Iceland", "冰岛", "India", "印度", "Indonesia", "印度尼西亚",
			"Iran", "伊朗", "Iraq", "伊拉克", "Ireland", "爱尔兰", "Israel", "以色列", "Italy", "意大利", "Japan", "日本",
			"Jordan", "约旦", "Kazakhstan", "哈萨克斯坦", "Kenya", "肯尼亚", "Kuwait", "科威特", "Laos", "老挝",
			"Latvia", "拉脱维亚", "Lebanon", "黎巴嫩", "Lithuania", "立陶宛", "Luxembourg", "卢森堡", "Malaysia", "马来西亚",
			"Mexico", "墨西哥", "Mongolia", "蒙古", "Morocco", "摩洛哥", "Myanmar", "缅甸", "Nepal", "尼泊尔",
			"Netherlands", "荷兰", "New Zealand", "新西兰", "Nigeria", "尼日利亚", "Norway", "挪威", "Oman", "阿曼",
			"Pakistan", "巴基斯坦", "Panama", "巴拿马", "Peru", "秘鲁", "Philippines", "菲律宾", "Poland", "波兰",
			"Portugal", "葡萄牙", "Qatar", "卡塔尔", "Romania", "罗马尼亚", "Russia", "俄罗斯", "Saudi Arabia", "沙特阿拉伯",
			"Serbia", "塞尔维亚", "Singapore", "新加坡", "Slovakia", "斯洛伐克", "Slovenia", "斯洛文尼亚",
			"South Africa", "南非", "South Korea", "韩国", "Spain", "西班牙", "Sri Lanka", "斯里兰卡", "Sweden", "瑞典",
			"Switzerland", "瑞士", "Thailand", "泰国", "Tunisia", "突尼斯", "Turkey", "土耳其", "Ukraine", "乌克兰",
			"United Arab Emirates", "阿联酋", "United Kingdom", "英国", "United States Of America", "美国",
			"Uruguay", "乌拉圭", "Uzbekistan", "乌兹别克斯坦", "Venezuela", "委内瑞拉", "Vietnam", "越南", "Yemen", "也门",
			"Zambia", "赞比亚", "Zimbabwe", "津巴布韦" };

	private static final String[] PROVINCES = { "北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江",
			"上海", "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "重庆",
			"四川", "贵州", "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "台湾", "香港", "澳门" };

	static {
		// Steps two at a time: i = 0 reads the first pair and i = 2 the second, giving length / 2
		// countries.
		for (int i = 0; i < COUNTRIES.length; i += 2) {
			Country c = new Country();
			c.enName = COUNTRIES[i];
			c.cnName = COUNTRIES[i + 1];
			countryList.add(c);
		}
		// region_id 依次为 1..34
		for (int i = 0; i < PROVINCES.length; i++) {
			ProvinceBean bean = new ProvinceBean();
			bean.cn_name = PROVINCES[i];
			// The id comes from array position, so inserting a name shifts every later id; e.g.
			// "上海" is at index 8 and gets id 9.
			bean.region_id = String.valueOf(i + 1);
			provinceList.add(bean);
		}
	}
}
