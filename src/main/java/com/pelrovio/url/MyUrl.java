package com.pelrovio.url;

/**
 * 请求url
 */
public class MyUrl {

	/**
	 * 前缀
	 */
	public static final String BASE = "https://www.shipping-portal.example";

	/**
	 * 用户信息
	 */
	public static final String USER = "https://www.shipping-portal.example/user/index-mobile/index";

	/**
	 * 运单信息
	 */
	public static final String ORDER_INFO = "https://www.shipping-portal.example/order/order-mobile/info";

	/**
	 * 新闻列表
	 */
	public static final String NEWS_URL = "https://www.shipping-portal.example/news-list/get-list/categoryId";

	/**
	 * 新闻第三方链接前缀
	 */
	public static final String NEWS_THIRD = "https://www.shipping-portal.example/news-list/get-faq/page/";

	/**
	 * 运单
	 */
	public static final String ORDER = "https://www.shipping-portal.example/order/order-mobile/query-status-order";

	/**
	 * 财务信息
	 */
	public static final String FINANCE = "https://www.shipping-portal.example/billing/mobile-billing/bill/page/";

	/**
	 * 客户事务
	 */
	public static final String AFFAIRS = "https://www.shipping-portal.example/event/event-mobile/list";

	/**
	 * 客户事务内容
	 */
	public static final String AFFAIRS_CONTENT = "https://www.shipping-portal.example/event/event-mobile/attachment";

	/**
	 * 客户事务回复列表
	 */
	public static final String AFFAIRS_REPLY = "https://www.shipping-portal.example/event/event-mobile/reply-list";

	/**
	 * 客户事务回复提交
	 */
	public static final String ADD_REPLY = "https://www.shipping-portal.example/event/event-mobile/reply-submit";

	/**
	 * 客户事务修改重量列表
	 */
	public static final String AFFARIS_WEIGHT = "https://www.shipping-portal.example/event/event-mobile/weight";

	/**
	 * 客户事务关闭列表
	 */
	public static final String AFFAIRS_OFF_SHELF = "https://www.shipping-portal.example/event/event-mobile/off-shelf";

	/**
	 * 客户事务日志列表
	 */
	public static final String AFFAIRS_LOG = "https://www.shipping-portal.example/event/event-mobile/log-list";

	/**
	 * 提货信息
	 */
	public static final String DELIVERY = "https://www.shipping-portal.example/pickup/pickup-bill-mobile/info";

	/**
	 * automatic update
	 */
	public static final String UP_INFO = "https://www.shipping-portal.example/mobileapp/android/version.xml";

	/**
	 * track url
	 */
	public static final String TRACK = "https://www.parcel-tracking.example/tracking/to_xml?number=";

	/**
	 * 查询已出货提单信息
	 */
	public static final String QUERY_UNLOAD = "https://www.shipping-portal.example/logistics/shipping-mobile/";

	/**
	 * 生成充值订单
	 */
	public static final String GET_ORDER = "https://www.shipping-portal.example/default/mobile-login/gen-deposit-order";

}
