/*
 * Stores and queries hearing-test results through a DbControl obtained from the given DAO config.
 * save writes one SoundDataBean row per band, tagged with a type and the current device name.
 * isRepeat checks whether any stored row already carries a given type. getAllSoundData turns a
 * null result from findAll into an empty list, so the other methods can iterate without a null
 * check.
 */
package com.braneno.kupoo.tool.util.model;

import com.braneno.kupoo.tool.beans.SoundDataBean;
import com.braneno.kupoo.tool.util.Constants;
import com.braneno.kupoo.tool.util.DbControl;
import com.braneno.kupoo.tool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;

public class DbModel extends BaseModel {
    private DbControl dbControl;

    public DbModel(DbManager.DaoConfig config) {
        this.dbControl = DbControl.getDbControlInstance(config);
    }

    /**
     * Loads every stored row on each call and scans them in order, returning true at the first row
     * whose type equals the argument.
     */
    public boolean isRepeat(String type) {
        LogUtil.e("------type-------" + type);
        List<SoundDataBean> list = getAllSoundData();
        if (list.isEmpty()) {
            return false;
        }
        for (SoundDataBean bean : list) {
            LogUtil.e("------each type-------" + bean.getType());
            if (bean.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes one row per entry of gains, so expGains must be at least as long. A shorter expGains
     * throws partway through, after the earlier rows have already been inserted.
     */
    public void save(String type, float[] gains, float[] expGains) {
        for (int i = 0; i < gains.length; i++) {
            SoundDataBean bean = new SoundDataBean();
            bean.setGain(gains[i]);
            bean.setExpgain(expGains[i]);
            bean.setType(type);
            bean.setBlename(Constants.name);
            dbControl.insert(bean);
        }
    }

    public List<SoundDataBean> getAllSoundData() {
        List<SoundDataBean> list = dbControl.findAll();
        // A null result from findAll becomes an empty list.
        if (list == null) return new ArrayList<SoundDataBean>();
        return list;
    }

}
