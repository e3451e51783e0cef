package com.melredor.sdk;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * user extra data
 */
public class MLUserExtraData {
	/**
	 * Values for dataType; only the numbers are defined here.
	 */
	public final static int DATA_TYPE_1 = 1;
	public final static int DATA_TYPE_2 = 2;
	public final static int DATA_TYPE_3 = 3;
	public final static int DATA_TYPE_4 = 4;
	public final static int DATA_TYPE_5 = 5;

	public static final String TAG = "UserExtraData";

	/**
	 * TreeMap keeps keys sorted, so toString lists params in key order; a null key would throw,
	 * which setParam guards against.
	 */
	public Map<String, String> mParamMap = new TreeMap<>();
	public int dataType;
	public String roleID;// role's id
	public String roleName;// role's name
	public String roleLevel;// role's level
	public String serverID;// server's ID
	public String serverName;// server's name
	public int moneyNum;// role's money
	public String roleCTime;// role's create time

	/**
	 * get datatype
	 * 
	 * @return
	 */
	@Deprecated
	public int getDataType() {
		return dataType;
	}

	/**
	 * get the extra parameters, logging an error when none were set
	 */
	public Map<String, String> getMapUserExtraData() {
		// This only logs: the same map is returned even when it is empty, and it is never
		// replaced.
		if (mParamMap == null || mParamMap.size() <= 0) {
			Log.e(TAG, "addParam is null");
		}

		return mParamMap;
	}

	/**
	 * get money
	 * 
	 * @return
	 */
	@Deprecated
	public int getMoneyNum() {
		return moneyNum;
	}

	/**
	 * get time
	 * 
	 * @return
	 */
	@Deprecated
	public String getRoleCTime() {
		return roleCTime;
	}

	/**
	 * get role id
	 * 
	 * @return
	 */
	@Deprecated
	public String getRoleID() {
		return roleID;
	}

	/**
	 * get roleLevel
	 * 
	 * @return
	 */
	@Deprecated
	public String getRoleLevel() {
		return roleLevel;
	}

	/**
	 * get role name
	 * 
	 * @return
	 */
	@Deprecated
	public String getRoleName() {
		return roleName;
	}

	/**
	 * get Server id
	 * 
	 * @return
	 */
	@Deprecated
	public String getServerID() {
		return serverID;
	}

    @Deprecated
    public String getServerName() {
        return serverName;
    }

	/**
	 * set user extra data type
	 * 
	 * @param datatype
	 */
	@Deprecated
	public void setDataType(int datatype) {
		this.dataType = datatype;
	}

	/**
	 * set user money
	 * 
	 * @param moneyNum
	 */
	@Deprecated
	public void setMoneyNum(int moneyNum) {
		this.moneyNum = moneyNum;
	}

	/**
	 * A null key is dropped without notice; a repeated key overwrites the earlier value; null
	 * values are stored.
	 */
	public void setParam(String key, String value) {
		if(key != null) {
			mParamMap.put(key, value);
		}
	}

	/**
	 * set role create time
	 * 
	 * @param roleCTime
	 */
	@Deprecated
	public void setRoleCTime(String roleCTime) {
		this.roleCTime = roleCTime;
	}

	/**
	 * set role id
	 * 
	 * @param roleID
	 */
	@Deprecated
	public void setRoleID(String roleID) {
		this.roleID = roleID;
	}

	/**
	 * set roleLevel
	 * 
	 * @param roleLevel
	 */
	@Deprecated
	public void setRoleLevel(String roleLevel) {
		this.roleLevel = roleLevel;
	}

	/**
	 * set role name
	 * 
	 * @param roleName
	 */
	@Deprecated
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * set Server id
	 * 
	 * @param serverID
	 */
	@Deprecated
	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

    @Deprecated
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	@Override
	public String toString() {
		// Role and server fields print as "null" when they were never set.
		return "MLUserExtraData [mParamMap=" + mParamMap + ", dataType="
				+ dataType + ", roleID=" + roleID + ", roleName=" + roleName
				+ ", roleLevel=" + roleLevel + ", serverID=" + serverID
                + ", serverName=" + serverName
				+ ", moneyNum=" + moneyNum + ", roleCTime=" + roleCTime + "]";
	}

}
