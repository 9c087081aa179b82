/*
 * Declares storage operations on DeviceGroup records: insert, update, delete by name or all, and
 * lookups by name or by type.
 */
package com.telvolia.mdm.dbmger.intf;

import com.telvolia.mdm.dbmger.entity.DeviceGroup;

import java.util.List;

public interface IDeviceGroupBean
{
    /*DML：INSERT*/
    boolean insertDeviceGroup(DeviceGroup group);
    
    /*DML：DELETE*/
    boolean deleteDeviceGroupByName(String name);
    
    boolean deleteDeviceGroupAll();
    
    /*DML：SELECT*/
    DeviceGroup[] getDeviceGroupAll();
    
    DeviceGroup getDeviceGroupByName(String name);
    
    DeviceGroup getDeviceGroupFieldsByName(String name);
    
    /*DML：UPDATE*/
    boolean updateDeviceGroup(DeviceGroup deviceGroup);
    
    
    List<DeviceGroup> getDeviceGroupByType(String type);
    
    
    /**
     * List form of getDeviceGroupByType, taking several type strings in one call.
     */
    List<DeviceGroup> getDeviceGroupByTypeList(List<String> types);
}
