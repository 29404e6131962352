package com.cynenix.mirhythm.interfaces;

import java.util.Map;

/**
 * Never uses T; _QUERYBYEXAMID and _GETCOUNT keep mixed case, unlike the lowercase others.
 */
public interface IWSDao<T> {

	/**
	 * 终端对外服务参数
	 */
	public static final String _FIND = "_find";// 根据id查询
	public static final String _QUERY = "_query";// 查询所有

	public static final String _QUERYBYPHONE = "_querybyphone";// 根据电话查询
	public static final String _QUERYBYPATID = "_querybypatid";// 根据病人id查询

	public static final String _QUERYBYEXAMID = "_queryByExamId";// 根据检测id查询

	
	public static final String _INSERT = "_insert";// 插入
	public static final String _UPDATE = "_update";// 更新
	public static final String _DELETE = "_delete";// 删除

	public static final String _GETCOUNT = "_getCount";// 类数量

	/** 调用 WebService 方法 "<实体名>_<encrycode>"，返回应答内容 */
	Object exceute(Map<String, String> properties, String encrycode) throws Exception;
}
