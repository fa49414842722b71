/*
 * Builds every server endpoint URL as a constant string by appending a fixed path to a root URL.
 * The root is read once, from the system property, when the class is initialized, and each URL is
 * concatenated into a static final field at that moment, so changing the property later has no
 * effect. Placeholders such as {id}, {page}, {kw} and {start} stay literal in the strings and must
 * be replaced before a request is made; the comment list URL always asks for rp=10. The root has
 * to end with a slash, because the paths are appended without one.
 */
package com.telvavo.sunshinewallpaper.utils;

/**
 * Holds only constants; nothing in this class substitutes or encodes the values that go into the
 * placeholders, so that is left to whoever fills them in.
 */
public class API {

	// 根url，可由系统属性 sunshinewallpaper.api.root 指定，默认本机
	public static final String _root = System.getProperty("sunshinewallpaper.api.root", "http://127.0.0.1:8081/");

	// 最新壁纸url
	public static final String url_wallpaper_new_list = _root
			+ "android_app_v1/wallpaper_new_list";
	// 最热壁纸url
	public static final String url_wallpaper_hot_list = _root
			+ "android_app_v1/wallpaper_hot_list";
	// 获取壁纸类型列表
	public static final String url_wallpaper_class_list = _root
			+ "android_app_v1/wallpaper_class_list";
	// 获取某类壁纸列表
	public static final String url_wallpaper_list = _root + "android_app_v1/wallpaper_list?id={id}";
	// 获取铃声分类列表
	public static final String url_rings_class_list = _root
			+ "android_app_v1/rings_class_list";
	// 获取某类铃声列表
	public static final String url_rings_list = _root + "android_app_v1/rings_list?id={id}&page={page}";
	// 获取热门关键字
	public static final String url_cloud_words = _root + "android_app_v1/cloud_words";
	// 搜索壁纸
	public static final String url_search_wallpaper = _root + "android_app_v1/search/wallpaper?kw={kw}";
	// 搜索铃声
	public static final String url_search_ring = _root + "android_app_v1/search/ring?kw={kw}";
	// 获取壁纸详情
	public static final String url_wallpaper_detail = _root + "android_app_v1/wallpaper_detail?id={id}";
	// 赞壁纸
	public static final String url_wallpaper_good = _root + "android_app_v1/wallpaper_good?id={id}";
	// 记录壁纸下载
	public static final String url_wallpaper_download = _root + "android_app_v1/wallpaper_download?id={id}";
	// 登录
	public static final String url_login_user = _root + "android_app_v1/login_user";
	// 注册
	public static final String url_reg_user = _root + "android_app_v1/reg_user";
	// 保存用户信息
	public static final String url_save_user_info = _root + "android_app_v1/save_user_info";
	//提交忘记密码
	public static final String url_forget_password = _root + "android_app_v1/forget_password";
	//更新密码
	public static final String url_update_password = _root + "android_app_v1/update_password";
	//验证忘记密码验证码
	public static final String url_validate_forget_password = _root + "android_app_v1/validate_forget_password";
	//提交评论
	public static final String url_post_comment = _root + "android_app_v1/post_comment";
	//赞评论
	public static final String url_comment_good = _root + "android_app_v1/comment_good?id={id}";
	//获取评论列表
	public static final String url_comment_list = _root + "android_app_v1/comment_list?id={id}&start={start}&rp=10";
	//获取壁纸专辑列表
	public static final String url_wallpaper_album = _root + "android_app_v1/wallpaper_album";
	//获取某专辑壁纸列表
	public static final String url_wallpaper_album_list = _root + "android_app_v1/wallpaper_album_list?id={id}";
}
