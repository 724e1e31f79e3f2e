/*
 * Spring service for portal management that runs inside class-level transactions and hands most
 * reads and writes straight to the injected PortalDao. Three paths do their own work. The first
 * turns the user's department and role ids into quoted SQL lists. The second bulk-deletes portals
 * together with their authorisation rows and part links through DataService. The third renders a
 * portal's parts as a bracketed text of isc.Portlet.create calls, grouped into rows, from a
 * PortalModel built by getPortalModelFormDB. That model holds the portal row, its join rows and
 * its parts keyed by uuid.
 */
package com.gallarel.client.foundation.portal.service;

import com.gallarel.api.util.Page;
import com.gallarel.client.common.action.BaseAction;
import com.gallarel.client.foundation.common.CommonUtil;
import com.gallarel.client.foundation.common.helper.CommonServiceHelper;
import com.gallarel.client.foundation.portal.foundation.PortalDao;
import com.gallarel.client.foundation.portal.model.PortalModel;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.extention.SessionContextHolder;

import commonj.sdo.DataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 门户管理业务管理类
 * @ClassName: PortalServiceImpl 
 */
@Service
@Transactional
public class PortalServiceImpl extends BaseAction implements PortalService {

	/**
	 * Injected DAO that backs every query and update here except the bulk deletes in
	 * deletePortals.
	 */
	@Resource
	PortalDao portalDao;


	/**
	 * 根据用户获取个人门户集
	 * 
	 * @Title: getMyPortalByUserId
	 * @param curUserId
	 *            当前登录用户id
	 * @param curUserDepIds
	 *            当前用户所属的部门Ids
	 * @param curUserRoleIds
	 *            当前用户所属的角色Ids
	 * @return String 返回值类型说明
	 */
	@Override
	public String getMyPortalByUserId(String curUserId, List<String> curUserDepIds, List<String> curUserRoleIds,boolean isDep) {
		// Each buffer stays empty when its list is null or empty, and the DAO receives it in that
		// state.
		StringBuffer depIdStr = new StringBuffer();
		StringBuffer roleIdStr = new StringBuffer();
		if (curUserDepIds != null && curUserDepIds.size() > 0) {
			depIdStr.append("(");
			for (String depId : curUserDepIds) {
				depIdStr.append("'");
				depIdStr.append(depId);
				depIdStr.append("'");
				// A comma follows every id except one equal to the list's last element, so
				// ["a","b"] yields ('a','b').
				if (!depId.equals(curUserDepIds.get(curUserDepIds.size() - 1)))
					depIdStr.append(",");
			}
			depIdStr.append(")");
		}

		if (curUserRoleIds != null && curUserRoleIds.size() > 0) {
			roleIdStr.append("(");
			for (String roleId : curUserRoleIds) {
				roleIdStr.append("'");
				roleIdStr.append(roleId);
				roleIdStr.append("'");
				if (!roleId.equals(curUserRoleIds.get(curUserRoleIds.size() - 1)))
					roleIdStr.append(",");
			}
			roleIdStr.append(")");
		}

		// The DAO receives the parenthesised lists ready to splice into its query, plus the isDep
		// flag unchanged.
		return portalDao.getMyPortal(curUserId, depIdStr, roleIdStr,isDep);
	}

	/**
	 * 获取第一个有组件的门户
	 * 
	 * @Title: firstPortalHasParts
	 * @param portalId
	 *            门户id
	 * @return DataObject 返回值类型说明
	 */
	@Override
	public DataObject firstPortalHasParts(String portalId) {
		return portalDao.getHasPartsFirstPortal(portalId);
	}

	@Override
	public List<DataObject> findAllPortal() {
		return portalDao.find();

	}

	@Override
	public void savePortal(DataObject obj) {
		portalDao.save(obj);

	}

	@Override
	public boolean movePortalUp(String preuuid, String uuid) {
		return portalDao.moveUp(preuuid, uuid);
	}

	@Override
	public boolean movePortalDown(String uuid, String nextuuid) {
		return portalDao.moveDown(uuid, nextuuid);
	}

	@Override
	public Page queryByPage(String filterStr, String filterStr2, String orderFilter, int start, int pageSize) {
		return portalDao.queryByPage(filterStr, filterStr2, orderFilter, start, pageSize);
	}

	@Override
	public Page queryAll(String filter, String filterStr2, String orderFilter) {
		return portalDao.queryAll(filter, filterStr2, orderFilter);
	}

	/**
	 * 删除portal
	 * 
	 * @param uuid
	 *            String 主键
	 */
	private void deletePortal(String uuid) {
		portalDao.deletePortal(uuid);

	}

	/**
	 * 主键查询门户显示位置
	 * 
	 * @param uuid
	 *            String 主键
	 * @return
	 */
	private int findCurIndexById(String uuid) {
		return portalDao.findCurIndexById(uuid);

	}

	/**
	 * 删除portal或删除排列顺序时，调整index
	 * 
	 * @param index
	 *            int 当前位置
	 */
	private void adjustPortalIndex(int index) {
		portalDao.adjustPortalIndex(index);

	}

	@Override
	public DataObject findPortalObjById(String uuid) {
		return portalDao.findPortalObjById(uuid);
	}

	@Override
	public boolean isOthersPortal(String portalId) {
		DataObject portal = portalDao.findPortalObjById(portalId);
		// True only when the portal exists, its type is 2 and its userId differs from the
		// logged-in user's id.
		return portal != null && portal.getInt("type") == 2 && !CommonServiceHelper.getUser().getUserId().equals(portal.getString("userId"));
	}

	@Override
	public void updatePotal(String uuid, String title, int layout, int status, int type, String depId) {
		portalDao.updatePotal(uuid, title, layout, status, type, depId);

	}

	@Override
	public List<DataObject> findAuthByTPortalId(String portaluuid) {
		return portalDao.findAuthByTPortalId(portaluuid);
	}

	@Override
	public void deleteAuth(String[] uuidArr) {
		portalDao.deleteAuth(uuidArr);

	}

	private void deletePortalAuth(String uuid) {
		portalDao.deletePortalAuth(uuid);

	}

	@Override
	public void saveAuth(DataObject dataObj) {
		portalDao.saveAuth(dataObj);

	}

	private void deletePortalHasPartsByPortalId(String portalId) {
		portalDao.deletePortalHasPartsByPortalId(portalId);

	}

	/**
	 * 根据门户主键键集批量删除门户
	 * 
	 * @param idArr
	 *            String[] 主键集
	 */
	@Override
	public void deletePortals(String[] idArr) {

		// The three statements share one IN list of ids and differ only in the entity and key
		// column they filter on.
		StringBuilder deletePortalSql = new StringBuilder();
		StringBuilder deletePortalAuthSql = new StringBuilder();
		StringBuilder deletePortalHasPartsSql = new StringBuilder();
		deletePortalSql.append("DELETE FROM com.gallarel.client.foundation.portal.model.Portal WHERE uuid in(");
		deletePortalAuthSql.append("delete from com.gallarel.client.foundation.portal.model.PortalAuth where portaluuid in(");
		deletePortalHasPartsSql.append("delete from com.gallarel.client.foundation.portal.model.PortalHasParts where portalId in(");
		for (int i = 0; i < idArr.length; i++) {
			String portalId = idArr[i];
			// Each portal's position is read and the ordering adjusted before any delete statement
			// runs, while the row still exists to be looked up.
			int index = findCurIndexById(portalId);
			adjustPortalIndex(index);
			// Backslashes are doubled and single quotes doubled, so the id O'b is written as
			// 'O''b' inside the literal.
			String quotedId = portalId.replace("\\", "\\\\").replace("'", "''");
			// Every id except the last is followed by a comma, so ids {x, y} produce in('x','y').
			if (i != idArr.length - 1) {
				deletePortalSql.append("'");
				deletePortalSql.append(quotedId);
				deletePortalSql.append("'");
				deletePortalSql.append(",");

				deletePortalAuthSql.append("'");
				deletePortalAuthSql.append(quotedId);
				deletePortalAuthSql.append("'");
				deletePortalAuthSql.append(",");

				deletePortalHasPartsSql.append("'");
				deletePortalHasPartsSql.append(quotedId);
				deletePortalHasPartsSql.append("'");
				deletePortalHasPartsSql.append(",");
			} else {
				deletePortalSql.append("'");
				deletePortalSql.append(quotedId);
				deletePortalSql.append("'");

				deletePortalAuthSql.append("'");
				deletePortalAuthSql.append(quotedId);
				deletePortalAuthSql.append("'");

				deletePortalHasPartsSql.append("'");
				deletePortalHasPartsSql.append(quotedId);
				deletePortalHasPartsSql.append("'");
			}
		}
		DataService dataService = CommonServiceHelper.getService("DataService");
		deletePortalSql.append(")");
		deletePortalAuthSql.append(")");
		deletePortalHasPartsSql.append(")");
		// The portal rows are deleted first, then their authorisation rows, then their part links,
		// all in the surrounding transaction.
		dataService.executeDelete(deletePortalSql.toString(), null);
		dataService.executeDelete(deletePortalAuthSql.toString(), null);
		dataService.executeDelete(deletePortalHasPartsSql.toString(), null);

	}

	/**
	 * 
	 * 装载门户中的组件
	 * 
	 * @Title: constractPartsItems
	 * @param portalId
	 *            门户id
	 * @return String 返回值类型说明
	 */
	@Override
	public String constractPartsItems(String portalId) {
		// Returns an empty string when the portal or its parts are missing, or when model is
		// neither 0 nor 1.
		StringBuffer result = new StringBuffer();
		PortalModel portalModel = getPortalModelByPortalId(portalId);
		if (portalModel != null) {
			DataObject portal = portalModel.getPortal();
			if (portal != null) {
				//获取门户组件
				List phps = portalModel.getPortalHasParts();
				if (phps != null && phps.size() > 0) {
					int model = portal.getInt("model");
					String partSize = portal.getString("partSize");
					// partSize is a comma list whose meaning depends on the model. In model 1 each
					// entry is a row's part count; in model 0 each entry is a column width.
					String[] sizes = partSize.split(",");
					// Model 1: rows take their part counts from partSize in turn, wrapping round
					// to the start. For example, with sizes "2,0,1" and four parts the output is
					// [[p1,p2],[p3],[p4]], because the 0 entry is skipped.
					if (model == 1) {
						int cindex = 1;//列索引
						int cNum = 0;//每列现有组件数
						int rindex = 0;//行索引
						int row = sizes.length;
						boolean isFirst = true;
						result.append("[");
						for (Iterator it = phps.iterator(); it.hasNext();) {
							DataObject php = (DataObject) it.next();
							if (php != null) {
								// cindex passing cNum means the current row is full, or that no
								// row has begun yet because cNum starts at 0.
								if (cindex > cNum) {
									cindex = 1;
									if (cNum != 0) {
										result.append("],[");
										isFirst = true;
									}
									// 跳过无效或为0的行配置
									int tries = 0;
									while (true) {
										// If a full pass over the entries finds no usable count,
										// cNum becomes the total number of join rows, so all
										// remaining parts share one row.
										if (++tries > row) {
											cNum = phps.size();
											break;
										}
										if (rindex >= row) {
											rindex = 0;
										}
										try {
											cNum = Integer.parseInt(sizes[rindex]);
										} catch (Exception e) {
											// A non-numeric entry counts as zero and is skipped
											// like a 0 entry.
											cNum = 0;
										}
										rindex++;
										if (cNum != 0) {
											break;
										}
									}
								}
								// A join row whose part is not in the model is left out and does
								// not take up a slot in the row.
								DataObject part = portalModel.getPartById(php.getString("partId"));
								if (part != null) {
									if (!isFirst) {
										result.append(",");
									} else {
										isFirst = false;
									}
									String width = php.getString("width");
									String height = php.getString("height");
									result.append(renderPart(part, width, height));
									cindex++;
								}
							}

						}
						result.append("]");
					} else if (model == 0) {
						int layout = portal.getInt("layout");
						boolean isFirst = true;
						int index = 1;
						result.append("[");
						for (Iterator it = phps.iterator(); it.hasNext();) {
							DataObject php = (DataObject) it.next();
							if (php != null) {
								if (index > layout) {
									index = 1;
									result.append("],[");
									isFirst = true;
								}

								DataObject part = portalModel.getPartById(php.getString("partId"));
								if (part != null) {
									if (!isFirst) {
										result.append(",");
									} else {
										isFirst = false;
									}
									// Widths come from partSize by column position. With
									// "30,40,30", the fourth part starts a new row and gets 30. A
									// column beyond the list falls back to the join row's width.
									String width = index <= sizes.length ? sizes[index - 1] : null;
									if (width == null) {
										width = php.getString("width");
									}
									String height = php.getString("height");
									result.append(renderPart(part, width, height));
									index++;
								}
							}

						}
						result.append("]");
					}

				}
			}
		}
		return result.toString();
	}

	/**
	 * 
	 * 配置门户中的组件
	 * 
	 * @Title: renderPart
	 * @param part
	 *            DataObject 组件对象
	 * @param width
	 *            宽度
	 * @param height
	 *            高度
	 * @return String 返回值类型说明
	 */
	private String renderPart(DataObject part, String width, String height) {
		StringBuffer result = new StringBuffer();
		// Width and height left blank on the join row fall back to the part's own defaults.
		if (width == null || width.trim().length() == 0) {
			width = part.getString("width");
		}

		if (height == null || height.trim().length() == 0) {
			height = part.getString("height");
		}

		result.append("isc.Portlet.create({");
		result.append("title:\"" + escapeScript(part.getString("title")) + "\"");
		result.append(",showCloseButton:false");
		result.append(",canDragReposition:false");
		if (width != null && width.trim().length() > 0) {
			// A bare number is taken as a percentage, so "50" becomes "50%". Values already ending
			// in "%" or "px" are kept as they are.
			if (!width.endsWith("%") && !width.endsWith("px")) {
				width = width + "%";
			}
			result.append(",width:\"" + width + "\"");
		}
		if (height != null && height.trim().length() > 0) {
			if (!height.endsWith("%") && !height.endsWith("px")) {
				height = height + "%";
			}
			result.append(",height:\"" + height + "\"");
		}

		String urlValue = part.getString("urlValue");
		if (urlValue != null && urlValue.trim().length() > 0) {
			// A relative URL gets a leading slash and then the web context path. For example,
			// "portal/a.jsp" under context "/app" becomes "/app/portal/a.jsp". Absolute http and
			// https URLs are used unchanged.
			if (!urlValue.startsWith("http://") && !urlValue.startsWith("https://") && !urlValue.startsWith("/")) {
				urlValue = "/" + urlValue;
			}
			if (!urlValue.startsWith("http://") && !urlValue.startsWith("https://")) {
				urlValue = SessionContextHolder.getRequest().getContextPath() + urlValue;
			}
			result.append(",src:\"" + escapeScript(urlValue) + "\"");
		}

		result.append("})");
		return result.toString();
	}

	private static String escapeScript(String value) {
		// A null title is returned as null, and string concatenation then writes it as the text
		// null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n")
				.replace("<", "\\u003c").replace(">", "\\u003e");
	}

	@Override
	public PortalModel getPortalModelByPortalId(String portalId) {

		PortalModel portalModel = null;
		// portalModel is still null when this check runs, so every call reloads the model from the
		// database.
		if (portalModel == null) {
			portalModel = getPortalModelFormDB(portalId);
		}

		return portalModel;
	}

	@Override
	public PortalModel refreshPortalModel(String portalId) {
		// The session keeps a map of portal id to model under CommonUtil.PORTAL_MAP; a new map is
		// created when none exists yet.
		Map portalMap = (Map) SessionContextHolder.getSession().getAttribute(CommonUtil.PORTAL_MAP);
		if (portalMap == null) {
			portalMap = new HashMap();
		}
		PortalModel portalModel = getPortalModelFormDB(portalId);
		if (portalModel != null) {
			portalMap.put(portalId, portalModel);
			// The map is written back to the session so that a newly created map is stored there
			// as well.
			SessionContextHolder.getSession().putValue(CommonUtil.PORTAL_MAP, portalMap);
		}

		return portalModel;
	}

	public PortalModel getPortalModelFormDB(String portalId) {

		PortalModel model = new PortalModel();
		// The portal may come back null. The model is still returned, and constractPartsItems
		// checks the portal before using it.
		DataObject portal = findPortalObjById(portalId);
		List portalHasParts = portalDao.getPortalHasPartsByPortalId(portalId);
		List parts = portalDao.getPartsByPortalId(portalId);
		model.setPortal(portal);
		model.setPortalHasParts(portalHasParts);

		// Keying parts by uuid lets constractPartsItems look up each join row's partId directly
		// through getPartById.
		Map partsMap = new HashMap();
		if (parts != null && parts.size() > 0) {
			for (Iterator it = parts.iterator(); it.hasNext();) {
				DataObject part = (DataObject) it.next();
				partsMap.put(part.getString("uuid"), part);
			}
		}
		model.setParts(partsMap);

		return model;
	}

	@Override
	public DataObject firstPortalHasAuthAndParts(String portalId) {
		// Which portal counts as the first with both authorisation and parts is decided entirely
		// by the DAO query.
		return portalDao.firstPortalHasAuthAndParts(portalId);
	}

}
