/*
 * Holds one xUtils database manager, saves and lists SoundDataBean rows, and prints database
 * errors instead of passing them to callers.
 */
package com.braneno.kupoo.tool.util;

import com.braneno.kupoo.tool.beans.SoundDataBean;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * DbUtils工具类
 */

public class DbControl {

    private static DbControl dbControl;
    private DbManager dbManager;

    public DbControl(DbManager.DaoConfig daoConfig){
        try {
            // xUtils 3.8 declares DbException here; a database that cannot open is fatal.
            dbManager = x.getDb(daoConfig);
        } catch (DbException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the config from the first call builds the instance; configs passed on later calls are
     * ignored.
     */
    public static DbControl getDbControlInstance(DbManager.DaoConfig daoConfig) {
        synchronized (DbControl.class) {
            if (dbControl == null) {
                dbControl = new DbControl(daoConfig);
            }
            return dbControl;
        }
    }

    public boolean insert(SoundDataBean soundDataBean) {
        boolean flag = false;
        try {
            // The flag stays false when the save throws, so a false result covers both a refused
            // save and a database error.
            flag = dbManager.saveBindingId(soundDataBean);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 查询所有数据
     */
    public List<SoundDataBean> findAll(){
        List<SoundDataBean> dataBeanList = null;
        try {
            // Returns null rather than an empty list when the query throws, so callers must check
            // for null.
            dataBeanList = dbManager.findAll(SoundDataBean.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return dataBeanList;
    }

}
